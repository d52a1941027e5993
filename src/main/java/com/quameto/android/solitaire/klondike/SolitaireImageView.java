/*
 * Draws one card or deck slot as a fixed-size view placed by absolute coordinates. A card view
 * shows part of a face sheet or the shared back image, and a deck view shows the bitmap stored
 * through setImageBitmap. In multiplayer, home decks and cards resting on them get one more layer:
 * a contestant image or the home background, cut to a shared mask and topped with an overlay.
 * invalidate() builds the buffers for that layer, and a touch only records the first touched view
 * in CardGameActivity.clickedView.
 */
package com.quameto.android.solitaire.klondike;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class SolitaireImageView extends View {

	Bitmap bitmap;
	final AbsoluteLayout.LayoutParams _params;
	SolitaireDeckRef _deckRef;
	SolitaireCardRef _cardRef;
	boolean _isDeck;
	CardGameActivity _activity;
	Paint _paint;

	int _index;
	Rect _srcRect;
	Rect _dstRect;

	Bitmap dMask, dResult;
	Canvas dCanvas;
	Paint dPaint;
	SolitaireDeckRef dDeck;
	PorterDuffXfermode dFermode;
	
	public SolitaireImageView(int l, int t, int cardW, int cardH, SolitaireDeckRef deckRef,
			CardGameActivity a) {
		super(a.getApplicationContext());
		
		_deckRef = deckRef;
		// The view starts as a card view, and onDraw then reads _cardRef, so a card must be
		// assigned before the first draw unless the view is turned into a deck view.
		_isDeck = false;
		_activity = a;
		
		_params = new AbsoluteLayout.LayoutParams(cardW, cardH, l, t);
		setLayoutParams(_params);

		_paint = new Paint();
		_index = 0;
		// Both rectangles cover one card from the origin, so sheets and bitmaps are drawn unscaled
		// and cropped to their top-left card-sized area.
		_srcRect = new Rect(0, 0, CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT);
		_dstRect = new Rect(_srcRect);
		setWillNotCacheDrawing(true);
	}

	public void getRect(Rect r){
		// Fills the caller's rectangle with the view's bounds in parent coordinates; for x=10,
		// y=20, width 80 and height 120 it sets (10, 20, 90, 140).
		r.set(_params.x, _params.y, _params.x + _params.width, _params.y + _params.height);
	}

	@Override
	public void invalidate() {
		// At least one of _deckRef and _cardRef must be set, because the card's deck is used when
		// the view has no deck of its own.
		dDeck = _deckRef != null ? _deckRef : _cardRef._deckRef;
		// Lazily prepare the masking resources for home decks (deck type 2)
		if (dDeck != null && dDeck._deckType == 2) {
			try {
				// Each buffer is created once and then reused. dPaint is created after the mask,
				// the result bitmap and the canvas, so a non-null dPaint means all three exist,
				// and that is the check onDraw relies on.
				if (dMask == null) {
					dMask = CardGameActivity.imageMask;
				}
				if (dResult == null) {
					dResult = MyBitmap.createBitmap(dMask.getWidth(), dMask.getHeight(),
							Bitmap.Config.ARGB_8888);
				}
				if (dCanvas == null) {
					dCanvas = new Canvas(dResult);
				}
				if (dPaint == null) {
					dPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
				if (dFermode == null) {
					dFermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
				}
			} catch (Exception e) {
			}
		}
		super.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!_isDeck) {
			// Face-up cards use sheet 0 while CARD_WIDTH is below 250 (for example 200), and the
			// card's large sheet otherwise.
			Bitmap b = _cardRef._shownFacedUp 
					? CardGameActivity.cardsSheetRef[CardGameActivity.CARD_WIDTH < 250 
					                        		? 0
					                        		: _cardRef.getLargeCardsSheetIndex()]
					: CardGameActivity.backImageRef;
			if (b != null) {
				canvas.drawBitmap(b, _srcRect, _dstRect, _paint);
			}
		} else if (bitmap != null) {
			canvas.drawBitmap(bitmap, _dstRect, _dstRect, _paint);
		}
		// The masked layer is skipped for the card held in CardGameActivity._takenCard, and for
		// every card or deck not on a home deck.
		if ((D.MULTIPLAY || D.GAMESTARTEDASMULIPLAY) &&
				(
						(_isDeck && _deckRef != null && _deckRef._deckType == 2) ||
						(!_isDeck && _cardRef._deckRef != null && _cardRef._deckRef._deckType == 2 &&
						 _cardRef != CardGameActivity._takenCard)
				)) {
			Bitmap b = null;
			if (_isDeck) {
				if(_deckRef.contestantCardImage != null) {
					b = _deckRef.contestantCardImage;
				} else {
					b = CardGameActivity.homeDeckBckgr;
				}
			} else {
				if(_cardRef._deckRef.contestantCardImage != null) {
					b = _cardRef._deckRef.contestantCardImage;
				} else {
					b = CardGameActivity.homeDeckBckgr;
				}
			}
			if (b != null) {
				if (dPaint != null) {
					// DST_IN keeps the image in dResult only where the mask has alpha, which gives
					// it the mask's shape. The xfermode is cleared afterwards so that dPaint is
					// left plain.
					dPaint.setXfermode(dFermode);
					dCanvas.drawBitmap(b, 0, 0, null);
					dCanvas.drawBitmap(dMask, 0, 0, dPaint);
					dPaint.setXfermode(null);
					canvas.drawBitmap(dResult, _dstRect, _dstRect, _paint);
					canvas.drawBitmap(CardGameActivity.imageMaskOverlay, _dstRect, _dstRect, _paint);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and asks for one pixel more than a card in each
		// direction, for example 81 by 121 for an 80 by 120 card.
		setMeasuredDimension(CardGameActivity.CARD_WIDTH + 1, CardGameActivity.CARD_HEIGHT + 1);
	}

	/**
	 * Reacting on events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;
		// While interaction is disabled or a revert is running, the touch is consumed and no view
		// is recorded.
		if (_activity._isInteractionDisabled || _activity._revertInProgress) {
			return consumed;
		}

		// A view that is already recorded is not replaced. Returning false leaves the event
		// unconsumed, so this view gets no later events of that gesture.
		if (CardGameActivity.clickedView == null) {
			CardGameActivity.clickedView = this;
		}
		return false;
	}

	public void setImageBitmap(Bitmap iBitmap) {
		// Only stores the bitmap; a caller must invalidate the view to have it drawn.
		bitmap = iBitmap;
	}
}
