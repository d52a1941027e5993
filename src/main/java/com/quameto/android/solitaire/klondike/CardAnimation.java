/*
 * Animates a card's image view from its previous layout position to its new one, which the layout
 * params already hold, and flips it with a skew and horizontal squeeze when its face state
 * changed. Every running instance adds one to a shared count on the activity and disables
 * interaction. When the last animation ends, interaction is restored and a pending auto home move
 * is posted. On finishing, the card's landing action is posted once.
 */
package com.quameto.android.solitaire.klondike;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class CardAnimation extends Animation {

	private boolean _rotated;
	private float _translateX;
	private float _translateY;
	private boolean _animationInProgress = false;
	private SolitaireCardRef _card;
	int _fromX;
	int _fromY;
	boolean _faced;
	private final float _centerX;
	private final float _centerY;
	private int _rotationDirection;
	private CardGameActivity _activity;

	public CardAnimation(SolitaireCardRef card) {
		super();
		_card = card;
		AbsoluteLayout.LayoutParams lp = _card._imageView._params;
		_fromX = lp.x;
		_fromY = lp.y;
		_faced = card._isFacedUp;
		_activity = card._activity;
		_centerX = CardGameActivity.CARD_WIDTH / 2;
		_centerY = CardGameActivity.CARD_HEIGHT / 2;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {

		if (interpolatedTime <= 0) {
			_rotated = false;
			AbsoluteLayout.LayoutParams lp = _card._imageView._params;
			_translateX = lp.x - _fromX;
			_translateY = lp.y - _fromY;
			// 0 means the face state did not change; 1 means the card started face up, -1 means it
			// started face down. Left-handed mode mirrors the flip.
			_rotationDirection = (_faced == _card._isFacedUp ? 0
					: _faced ? 1 : -1);
			if (_activity._isLeftHanded) {
				_rotationDirection = -_rotationDirection;
			}
		} else if (interpolatedTime >= 1.0f) {
			AbsoluteLayout.LayoutParams lp = _card._imageView._params;
			_fromX = lp.x;
			_fromY = lp.y;
			_positionSet = false;
			_faced = _card._isFacedUp;
			if (_card._shownFacedUp != _faced) {
				_card.setFacedParams();
			}
			if (_card._landingAction != null) {
				_activity.mHandler.post(_card._landingAction);
				_card._landingAction = null;
			}
			// The guard keeps the shared count from dropping below zero.
			if (_animationInProgress && _activity._animationsCount > 0) {
				_animationInProgress = false;
				_activity._animationsCount--;
				if (_activity._animationsCount == 0) {
					_activity._isInteractionDisabled = false;
					if (_activity._autoMoveInProgress) {
						_activity.mainLayout.post(_autoHomeMove);
					}
				}
			}
			return;
		}
		if (!_animationInProgress) {
			_animationInProgress = true;
			_activity._isInteractionDisabled = true;
			_activity._animationsCount++;
		}
		Matrix matrix = transformation.getMatrix();

		float t;
		if (_rotationDirection == 0) {
			// The offset runs from minus the full move at time 0 to zero at time 1; for a 100px
			// move at time 0.25 the card is drawn 75px short.
			t = interpolatedTime - 1.0f;
			matrix.setTranslate(_translateX * t, _translateY * t);
		} else {
			// During a flip the card stays at its origin for the first half, then travels during
			// the second half, shifting sideways by up to half its width at mid-flip.
			t = interpolatedTime <= 0.5f ? -1.0f : 2.0f * interpolatedTime - 2;
			float k = (float) Math.sin(interpolatedTime * Math.PI);
			matrix.setTranslate(_translateX * t - _rotationDirection * _centerX
					* k, _translateY * t);
			if (_rotationDirection < 0) {
				t = interpolatedTime;
			} else {
				t = 1.0f - interpolatedTime;
			}
			// Folding t into -0.5..0.5 makes the width scale 1-2|t| reach zero at mid-flip, the
			// moment the face is swapped.
			if (t > 0.5) {
				t = t - 1;
			}
			if (t != 0) {
				matrix.preSkew(0, (float) Math.tan(t * Math.PI), _centerX,
						_centerY);
				matrix.preScale(1 - 2 * (t < 0 ? -t : t), 1, _centerX, _centerY);
			}
			if (!_rotated && interpolatedTime >= 0.5f) {
				_rotated = true;
				_card.setFacedParams();
				_card._imageView.invalidate();
			}
		}
	}

	boolean _positionSet;

	final Runnable _autoHomeMove = new Runnable() {
		public void run() {
			_activity.autoHomeMove(false);
		}
	};

	/**
	 * Only the first call after each finished run takes effect.
	 */
	public void setNewPosition(int fromX, int fromY) {
		if (!_positionSet) {
			_fromX = fromX;
			_fromY = fromY;
			_positionSet = true;
		}
	}

}
