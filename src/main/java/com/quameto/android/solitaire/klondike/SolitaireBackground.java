/*
 * Paints the activity's background bitmap, or its plain background colour when there is no bitmap.
 * After a size change, once secondary initialisation is done, it saves the game state and undo
 * data before reinitialising.
 */
package com.quameto.android.solitaire.klondike;

import android.graphics.Canvas;

public class SolitaireBackground extends MyFrameLayout {

	CardGameActivity _activity;

	public SolitaireBackground(CardGameActivity myActivity) {
		super(myActivity.getApplicationContext());
		_activity = myActivity;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (_activity.backgroundBitmapRef == null) {
			canvas.drawColor(_activity._backGroundColor);
		} else {
			canvas.drawBitmap(_activity.backgroundBitmapRef, 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (_activity._secondaryInitDone) {
			_activity.saveState();
			_activity.saveUndo();
			_activity.reinit();
		}
	}
}
