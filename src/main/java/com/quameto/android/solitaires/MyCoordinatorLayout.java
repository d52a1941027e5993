package com.quameto.android.solitaires;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of the game screen: the table, its card plane and status line, a glass overlay that dims
 * them behind a dialog, and the dialogs shown inside the activity (NewGameView).
 */
public class MyCoordinatorLayout extends FrameLayout {

	private final View glassOverlay;
	private boolean guiUpdatePending;

	public MyCoordinatorLayout(Context context) {
		super(context);
		glassOverlay = new View(context);
		glassOverlay.setBackgroundColor(0x80000000);
		glassOverlay.setVisibility(View.GONE);
		// The glass takes the touches meant for the table behind a dialog.
		glassOverlay.setClickable(true);
	}

	/** Adds the glass above everything the table holds so far; dialogs added later stay above it. */
	void addGlassOverlay() {
		addView(glassOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void animateGlassOverlayVisible(boolean visible) {
		glassOverlay.animate().cancel();
		if (visible) {
			glassOverlay.setAlpha(0f);
			glassOverlay.setVisibility(View.VISIBLE);
			glassOverlay.animate().alpha(1f).setDuration(300).start();
		} else {
			glassOverlay.animate().alpha(0f).setDuration(300)
					.withEndAction(() -> glassOverlay.setVisibility(View.GONE)).start();
		}
	}

	/** True while the table is being rebuilt: the cards skip drawing meanwhile. */
	boolean isGuiUpdatePending() {
		return guiUpdatePending;
	}

	void setGuiUpdatePending(boolean pending) {
		guiUpdatePending = pending;
	}
}
