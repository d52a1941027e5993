/*
 * Animates a card from where its view was before its layout params changed to where they now put
 * it, turning the card over when its shown face differs from its intended face. The view is
 * already laid out at the target, so the matrix applies an offset that shrinks to zero. While this
 * animation runs, the activity's _animationsCount is raised and interaction is disabled. When the
 * count drops back to zero, interaction is re-enabled and an auto-home move may be posted, and
 * every finishing animation runs its card's landing action.
 */
package com.quameto.android.solitaires;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

class CardAnimation extends Animation
{
	private final transient SolitaireCardRef _card;
	private final transient CardGameActivity _activity;
	int _fromX;
	int _fromY;
	boolean _positionSet;
	private float _translateX;
	private float _translateY;
	private float _centerX;
	private float _centerY;
	private int _rotationDirection;
	private boolean isCardFlipped;
	private boolean _animationInProgress = false;
	private final Runnable _autoHomeMove;

	public CardAnimation(SolitaireCardRef card)
	{
		_card = card;
		final SolitaireImageView imageView = _card._imageView;
		AbsoluteLayout.LayoutParams params = imageView._params;
		_fromX = params.x;
		_fromY = params.y;
		_activity = card._activity;
		_autoHomeMove = () -> _activity.autoHomeMove(false);
	}
	
	public void setNewPosition(int x,int y)
	{
		// Only the first call between two animation ends sets the start; later calls are ignored
		// until the end frame clears _positionSet.
		if (_positionSet) return;
		_fromX = x;
		_fromY = y;
		_positionSet = true;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		if (interpolatedTime >= 1f)
		{
			final SolitaireImageView imageView = _card._imageView;
			AbsoluteLayout.LayoutParams params = imageView._params;
			_fromX = params.x;
			_fromY = params.y;
			_positionSet = false;
			_card.applyFacedParams();
			if (_animationInProgress)
			{
				_animationInProgress = false;
				boolean hasAnimations = _activity._animationsCount > 0;
				AdWhirlUtil.NonFatalError.checkAndReportIfNot(hasAnimations);
				// The count is decremented only if positive, with a non-fatal report otherwise;
				// reaching zero means no card is moving.
				if (hasAnimations && --_activity._animationsCount == 0)
				{
					_activity._isInteractionDisabled = false;
					if (_activity._autoMoveInProgress)
					{
						_activity.mainLayout.post(_autoHomeMove);
					}
				}
				_card.executeLandingAction();
			}
			return;
		}

		if (!_animationInProgress || (interpolatedTime <= 0))
		{
			final SolitaireImageView imageView = _card._imageView;
			AbsoluteLayout.LayoutParams params = imageView._params;
			_translateX = params.x - _fromX;
			_translateY = params.y - _fromY;
			if (_card._shownFacedUp == _card._isFacedUp)
			{
				_rotationDirection = 0;
			}
			else
			{
				isCardFlipped = false;
				_centerX = params.width >> 1;
				_centerY = params.height >> 1;
				_rotationDirection = _card._shownFacedUp ? 1 : -1;
				if (_activity._isLeftHanded) _rotationDirection = -_rotationDirection;
			}
			if (!_animationInProgress)
			{
				_animationInProgress = true;
				_activity._isInteractionDisabled = true;
				_activity._animationsCount++;
			}
		}

		Matrix m = t.getMatrix();
		
		if(_rotationDirection == 0)
		{
			float k = interpolatedTime - 1f;
			// The offset is translate × (t - 1). For example, moving from x 100 to params.x 300
			// draws the card at 100, 200 and 300 for t = 0, 0.5 and 1.
			m.setTranslate(_translateX*k, _translateY*k);
			return;
		}

		// When flipping, the card turns in place during the first half (k stays -1) and slides
		// during the second half. A sideways shift of up to half its width peaks at t = 0.5.
		float k = (interpolatedTime <= 0.5f) ? -1f :  2f * interpolatedTime - 2f;
		float sin = (float)Math.sin(Math.PI * interpolatedTime);
		m.setTranslate(_translateX*k - _rotationDirection * _centerX * sin, _translateY*k);
			
		// The horizontal scale is 1 - 2|k|, which is 0.5 at t = 0.25 and 0 at mid-turn. The face
		// is swapped once at t ≥ 0.5, so the other side grows back.
		k = (_rotationDirection < 0) ? interpolatedTime :  1f - interpolatedTime;
		if(k > 0.5) k -= 1f;
		if(k != 0f)
		{				
			float tan = (float)Math.tan(Math.PI * k);
			m.preSkew(0f, tan, _centerX, _centerY);
			m.preScale( 1f - ((k < 0) ? -k : k)*2f,  1f, _centerX,  _centerY);
		}
		if(!isCardFlipped && interpolatedTime >= 0.5f)
		{
			isCardFlipped = true;
			_card.applyFacedParams();
		}
	}
}
