package com.quameto.android.solitaire.klondike;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * Absolute layout whose children are hidden from accessibility services.
 */
public class MyAbsoluteLayout extends AbsoluteLayout {

	public MyAbsoluteLayout(Context context) {
		super(context);
	}

	/**
	 * Cards size themselves (SolitaireImageView.onMeasure is empty), so the children are never
	 * measured; each is placed from its AbsoluteLayout.LayoutParams.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams p = (LayoutParams) child.getLayoutParams();
			child.layout(p.x, p.y, p.x + p.width, p.y + p.height);
		}
	}

	@Override
	public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
		// children are not exposed to accessibility
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(
			AccessibilityEvent event) {
		// Returning false sends no accessibility text for this view.
		return false;
	}

}
