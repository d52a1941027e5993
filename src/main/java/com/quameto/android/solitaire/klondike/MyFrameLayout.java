/*
 * Frame layout that hides its children from accessibility services: it reports no accessible
 * children and adds nothing to accessibility events.
 */
package com.quameto.android.solitaire.klondike;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MyFrameLayout extends FrameLayout {

	public MyFrameLayout(Context context) {
		super(context);
	}
	
	@Override
	public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}

}
