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
