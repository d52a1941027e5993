/*
 * Draws one card as an absolutely positioned view, either face up, face down, or as a supplied
 * bitmap, and animates its size, transparency and a colour tint. applyDimensions sizes the layout
 * params and the visible rectangle at once the first time, and animates them on later calls.
 * onDraw paints into that rectangle with the shared paint, and the highlight animator changes that
 * paint's colour filter. A touch is consumed while the activity blocks interaction; otherwise the
 * first touched view is recorded on the activity and the event passes on. Alpha and highlight
 * changes jump straight to their target when the activity cannot animate.
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * The only constructor takes game objects instead of a Context and attribute set, so the lint
 * check for view constructors is silenced.
 */
@SuppressLint("ViewConstructor")
public class SolitaireImageView extends View {

	/**
	 * Shared by onDraw and applyHighlightFilter, which swaps its colour filter, so every bitmap
	 * this view draws gets the current tint.
	 */
	final Paint _paint = new Paint();
    private float currentZoom = 1.0f;
	/**
	 * When set, this bitmap replaces the card drawing entirely, whatever the card's visibility or
	 * face.
	 */
	private Bitmap unfacedBitmap;
    /**
     * Used as both source and destination in onDraw, anchored at 0,0 and sized as the view, so a
     * bitmap is cropped to its top-left corner, not scaled.
     */
    private final Rect viewableRect = new Rect();

	final SolitaireCardRef _cardRef;
	final SolitaireDeckRef _deckOnlyRef;
	final transient CardGameActivity _activity;
	final AbsoluteLayout.LayoutParams _params;
	
	/**
	 * The view's Context is the application context, not the caller, which is kept only for game
	 * state; the first applyDimensions call sizes the view at once because _params.width is still
	 * 0.
	 */
	public SolitaireImageView(SolitaireCardRef cardRef, SolitaireDeckRef deckOnlyRef, CardGameActivity caller) {
		super(CardGameApplication.getAppContext());
		_cardRef = cardRef;
		_deckOnlyRef = deckOnlyRef;
		_activity = caller;
		
		_params = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
		setLayoutParams(_params);
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(true);
		applyDimensions(caller.cardWidth, caller.cardHeight);
	}

    public void applyDimensions(final int width, final int height) {
        // A width of 0 marks the first sizing, which is applied without animation; this also keeps
        // the ratio below from dividing by zero.
        if (_params.width == 0) {
            setMeasuredDimension(width, height);
            _params.width = width;
            _params.height = height;
            viewableRect.set(0, 0, width, height);
            requestLayout();
            return;
        }
        final int oldWidth = _params.width;
        final int oldHeight = _params.height;
        // The ratio is the new width over the old one, so it may exceed 1. For example, old
        // 100 and new 80 give 0.8, and the width animates from 100 to 80.
        float newSize = width;
        float oldSize = oldWidth;
        float zoomRatio = newSize / oldSize;
        // Height is scaled by the width ratio, so a new aspect is reached only at the end: old
        // 100x150 to new 80x100 gives ratio 0.8, the height animates 150 to 120, then jumps to
        // 100.
        ValueAnimator vaAnimatedZoom = ValueAnimator.ofFloat(1f, zoomRatio);
        vaAnimatedZoom.setDuration(D.MOVE_DURATION);
        vaAnimatedZoom.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Setting the exact target here corrects truncation from the int casts and any
                // height that does not follow the width ratio.
                setMeasuredDimension(width, height);
                _params.width = width;
                _params.height = height;
                viewableRect.set(0, 0, width, height);
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Each frame only rewrites the params and rectangle; no layout or redraw request is made
        // here.
        vaAnimatedZoom.addUpdateListener(valueAnimator -> {
            _params.width = (int)(oldWidth * ((Float)valueAnimator.getAnimatedValue()));
            _params.height = (int)(oldHeight * ((Float)valueAnimator.getAnimatedValue()));
            viewableRect.set(0, 0, _params.width, _params.height);
        });
        vaAnimatedZoom.setRepeatCount(0);
        vaAnimatedZoom.start();
    }

    public void setUnfacedBitmap(Bitmap bitmap) {
	    this.unfacedBitmap = bitmap;
    }
    
    /**
     * Static scratch rectangle shared by every instance; it is valid only between
     * getSheetIndexAndRect filling it and the drawBitmap that follows.
     */
    private static final Rect facedSheetRect = new Rect();
        
	@Override
	protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the override bitmap, while the root layout reports a pending
        // GUI update.
        if (_activity.rootLayout.isGuiUpdatePending()) return;
        if (unfacedBitmap != null) {
            canvas.drawBitmap(unfacedBitmap, viewableRect, viewableRect, _paint);
            return;
        } else if (_cardRef == null || !_cardRef._visible)return;
		if (_cardRef._shownFacedUp) {
			drawFacedUpCardToCanvas(canvas, viewableRect, _paint);
		} else {
			final SolitaireDeckRef deckRef = _cardRef._deckRef;
            // A card on a deck uses the back bitmap for that deck's scale; a card with no deck
            // uses the default back.
            Bitmap cardBack = (deckRef != null)
                    ? CardsParameters.cardsParameters.getBackBitmap(deckRef._scale)
                    : CardsParameters.cardsParameters.getBackBitmap();
            if (cardBack != null)
				canvas.drawBitmap(cardBack, viewableRect, viewableRect, _paint);
		}
	} // onDraw()
	
	/**
	 * The sheet rect selects this card's cell, by suit and value, from a sheet chosen by index,
	 * and the cell is scaled into boundRect, unlike the back, which is cropped.
	 */
	public void drawFacedUpCardToCanvas(Canvas canvas, Rect boundRect, Paint paint) {
        CardsParameters params = CardsParameters.cardsParameters;
		Bitmap faceSheet = params.getSheetByIndex(params.getSheetIndexAndRect(facedSheetRect, _cardRef._suit, _cardRef._value));
        if (faceSheet != null)
			canvas.drawBitmap(faceSheet, facedSheetRect, boundRect, paint);
    }

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// A touch during a fine deal stops it and is consumed before the other blocking checks
		// run.
		if (_activity.fineDealInProgress) {
			_activity.stopFineDeal();
			return true;
		}
    	if (_activity._isInteractionDisabled || 
    			_activity.visualMoveTransaction.inProgress() ||
    			_activity._isTableBlockedByTour) {
    		return true;
    	}
    	// Only the first touched view is recorded; returning false lets the touch continue to the
    	// parent.
    	if (_activity.clickedView == null) {
			_activity.clickedView = this;
		}
    	return false;
    } // onTouchEvent()

	/**
	 * The size comes only from applyDimensions, through setMeasuredDimension and the layout
	 * params.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	}
	

    /**
     * Bounds come from the layout params, so during a size animation they follow the animated
     * size; result is filled in place.
     */
    public void getScreenRect(Rect result) {
    	result.left = _params.x;
    	result.right = _params.x + _params.width;
    	result.top = _params.y;
    	result.bottom = _params.y + _params.height;
    } // getScreenRect()

	/**
	 * Keeps the last applied alpha, so a new fade starts where the previous one stopped, provided
	 * the listener calls setAlpha each frame as applyAlpha does.
	 */
	static class AnimatedAlpha extends ValueAnimator {

		static FloatEvaluator alphaEvaluator = new FloatEvaluator();
		private float alpha = 1f;

		AnimatedAlpha(AnimatorUpdateListener listener) {
			addUpdateListener(listener);
		}

		void setAlpha(float alpha) {
			this.alpha = alpha;
		}

		float getAlpha() {
			return alpha;
		}

		void animateTo(float alpha, long fadingTime) {
			// Starting from the stored value lets a fade be retargeted midway: at 0.5 heading to
			// 0, animateTo(1) runs from 0.5 to 1.
			setObjectValues(this.alpha, alpha);
			setEvaluator(alphaEvaluator);
			setDuration(fadingTime);
			setRepeatCount(0);
			start();
		}

	}

	final AnimatedAlpha animatedAlpha = new AnimatedAlpha(animator -> {
		float newAlpha = (float)animator.getAnimatedValue();
		applyAlpha(newAlpha);
	});

	private void applyAlpha(float newAlpha) {
		animatedAlpha.setAlpha(newAlpha);
		setAlpha(newAlpha);
	}

	static class AnimatedHighlight extends ValueAnimator {

		/**
		 * Filters are cached per colour for all views, since every highlight frame asks for one;
		 * the cache gains an entry for each distinct colour.
		 */
		final static SparseArray<PorterDuffColorFilter> cachedFilters = new SparseArray<>(512);

		static class SimpleArgbEvaluator extends ArgbEvaluator {
			final static Integer argbTransparent = 0x0;

			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				// suppress transparent highlighting
				if ((((Integer)startValue) & 0xFF000000) == 0x0) {
					// A colour with zero alpha becomes fully transparent black, so only alpha
					// changes at that end: 0x00FF0000 to 0xFF00FF00 blends from 0x00000000.
					startValue = argbTransparent;
				}
				if ((((Integer)endValue) & 0xFF000000) == 0x0) {
					endValue = argbTransparent;
				}
				return super.evaluate(fraction, startValue, endValue);
			}
		}

		final static SimpleArgbEvaluator highlightAnimationEvaluator = new SimpleArgbEvaluator();

		private int argb = 0x0;

		AnimatedHighlight(AnimatorUpdateListener listener) {
			setRepeatMode(ValueAnimator.REVERSE);
			addUpdateListener(listener);
		}

		void setColor(int argb) {
			this.argb = argb;
		}

		int getColor() {
			return argb;
		}

		PorterDuffColorFilter getFilterByColor(int color) {
			// Colour 0 maps to no filter, which removes the tint from the paint.
			if (color == 0) return null;
			PorterDuffColorFilter result = cachedFilters.get(color);
			if (result == null) {
				result = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				cachedFilters.put(color, result);
			}
			return result;
		}

		void animateTo(int color, long fadingTime) {
			animateTo(color, fadingTime, 0);
		}

		void blink(int color) {
			animateTo(color, D.MOVE_DURATION, 1);
		}

		/**
		 * setDuration sets one pass, so with blinkCount 1 each pass lasts twice fadingTime, and
		 * REVERSE makes the second pass return to the start colour.
		 */
		void animateTo(int color, long fadingTime, int blinkCount) {
			setObjectValues(this.argb, color);
			setEvaluator(highlightAnimationEvaluator);
			setDuration(fadingTime * (blinkCount + 1));
			setRepeatCount(blinkCount);
			start();
		}
	}

	final AnimatedHighlight overlayHighlight = new AnimatedHighlight(animator -> {
		int newColor = (int)animator.getAnimatedValue();
		applyHighlightFilter(newColor);
	});

	void applyHighlightFilter(int newColor) {
		overlayHighlight.setColor(newColor);
		PorterDuffColorFilter filter = overlayHighlight.getFilterByColor(newColor);
		// Equal colours share one cached filter, so this identity check skips a redundant
		// invalidate.
		if (filter == _paint.getColorFilter()) return;
		_paint.setColorFilter(filter);
		invalidate();
	}

	public void highlightImageView(int argb) {
		// Returns early only when the colour matches and nothing runs; a running animation is
		// retargeted from its current colour.
		if (overlayHighlight.getColor() == argb && !overlayHighlight.isStarted()) return;
		// A running highlight is ended first, so its final frame cannot overwrite the colour
		// applied next.
		if (!_activity._canAnimate) {
			if (overlayHighlight.isStarted()) {
				overlayHighlight.end();
			}
			applyHighlightFilter(argb);
		} else {
			overlayHighlight.animateTo(argb, D.MOVE_DURATION);
		}
	}

	public void setInactive(boolean isInactive) {
		float newAlpha = isInactive ? 0.37647f : 1f;
		setAnimatedAlpha(newAlpha);
	}

	public void setHidden(boolean isHidden) {
		float newAlpha = isHidden ? 0.0f : 1f;
		setAnimatedAlpha(newAlpha);
	}

	private void setAnimatedAlpha(float newAlpha) {
		if (animatedAlpha.getAlpha() == newAlpha && !animatedAlpha.isStarted()) return;
		if (!_activity._canAnimate) {
			if (animatedAlpha.isStarted()) {
				animatedAlpha.end();
			}
			applyAlpha(newAlpha);
		} else {
			animatedAlpha.animateTo(newAlpha, D.MOVE_DURATION);
		}
	}

	/**
	 * Colour 0 clears the tint; alpha set by setInactive or setHidden is left as it is.
	 */
	public void resetViewAppearance() {
		highlightImageView(0);
		setVisibility(View.VISIBLE);
	}
}
