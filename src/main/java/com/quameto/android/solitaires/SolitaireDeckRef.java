/*
 * Models one pile of cards on the solitaire table: an ordered card list whose last element is the
 * top card, plus the geometry used to fan the cards out from the deck's origin. setDeckDirections
 * turns relative factors into pixel shifts for face-down and face-up cards; allowLeftHanded then
 * mirrors the origin and horizontal shifts so setLeftHanded can switch between the two layouts.
 * moveCard removes a card, can record an undoable atomic move with the activity, appends the card
 * to the target deck and re-lays out the target through lineUpCards. setDeckState and the filter
 * helpers tint the top card's view, or the deck's placeholder image when the deck is empty, to
 * show the active or destination state.
 */
package com.quameto.android.solitaires;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;

public class SolitaireDeckRef {
	
	/**
	 * Placeholder image drawn at the deck origin; initDeckView creates it only after an attribute
	 * is set, so it can be null and every use checks for that.
	 */
	public SolitaireImageView _attributeImage;
	public final int _deckType;
	/**
	 * Stacking order: index 0 is the bottom card and the last element is the top card.
	 */
	public ArrayList<SolitaireCardRef> _cards = new ArrayList<>();
	public int _destinationDropIndex;

	/**
	 * -1 means no attribute has been assigned; initDeckView then creates no placeholder.
	 */
	private int currentAttribute = -1;
	/**
	 * 0 is plain, 1 active and 2 destination, matching the filters in setDeckState and the names
	 * in toString.
	 */
	private int _state = 0;
	int _leftOriginX;
	int _rightOriginX;
	public int _originX;
	private float _shiftFacedX;
	private float _shiftX;
	private float _leftShiftFacedX;
	private float _leftShiftX;
	private float _rightShiftFacedX;
	private float _rightShiftX;
	int _originY;
	float _shiftFacedY;
	private float _shiftY;
	public boolean disableFreecellIntermediateTarget = false;
	private boolean _isLeftHandSupported = false;

	public boolean _deckEnabled = true;
	public boolean _dragEnabled = true;
	public boolean _acceptsCards = true;
	public boolean _savedDragEnabled;
	public boolean _savedAcceptsCards;
	public boolean _autoHomeEnabled = false;

	/**
	 * Set by setDeckDirections when a factor lies strictly between 0 and 2; lineUpCards then snaps
	 * a card that follows such a shift to a multiple of 4 pixels.
	 */
	private boolean gridAlignFacedY;
	private boolean gridAlignFacedX;

	private boolean gridAlignY;
	private boolean gridAlignX;

	int _index;
	/** 0 fans face-down cards fully, 1 by half, 2 stacks them; a tap cycles it (Spider). */
	int _squeezeMode;
	/** Scale of this deck's card backs. */
	float _scale = 1f;

	/**
	 * Vertical offset added to _originY wherever the deck is positioned.
	 */
	private int yOffset = 0;
	private final transient CardGameActivity _activity;

	/**
	 * Starts in the right-handed layout; _leftOriginX stays 0 until allowLeftHanded computes it.
	 */
	public SolitaireDeckRef(int x, int y, int type, CardGameActivity activity) {
		_activity = activity;
		_originX = x;
		_rightOriginX = x;
		_originY = y;
		_deckType = type;
	}

	/**
	 * Uses the right-handed values whenever left-hand support was not enabled, even if
	 * isLeftHanded is true. Only the placeholder is moved here; the cards are not re-positioned.
	 */
	void setLeftHanded(boolean isLeftHanded) {
		if (isLeftHanded && _isLeftHandSupported) {
			_originX = _leftOriginX;
			_shiftX = _leftShiftX;
			_shiftFacedX = _leftShiftFacedX;
		} else {
			_originX = _rightOriginX;
			_shiftX = _rightShiftX;
			_shiftFacedX = _rightShiftFacedX;
		}
		if (_attributeImage != null) {
			_attributeImage._params.x = _originX;
			_attributeImage._params.y = _originY;
			_attributeImage.requestLayout();
		}
	}

	/**
	 * Takes the current origin and shifts as the right-handed layout, so it must run after the
	 * origin and setDeckDirections are final. Example: screen width 1080, card width 150, origin
	 * 100 gives a left origin of 1080 - 100 - 150 = 830, and a shift of 20 becomes -20.
	 */
	public void allowLeftHanded() {
		_rightOriginX = _originX;
		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;

		_leftOriginX = _activity.screenWidth - _rightOriginX - _activity.cardWidth;
		_leftShiftX = -_shiftX;
		_leftShiftFacedX = -_shiftFacedX;

		_isLeftHandSupported = true;
	}

	/**
	 * moveToY compares against the old offset, so yOffset is updated only after it; the cards are
	 * then placed using the new offset.
	 */
	void setYOffset(int y) {
		moveToY(_originY + y);
		yOffset = y;
		lineUpCards();
	}

	/**
	 * With cards, right and bottom come from the top card's screen rect while left and top are
	 * pinned to the deck origin, so the rect spans the whole fanned pile. An empty deck yields one
	 * card-sized rect.
	 */
	void getRect(Rect rect) {
		final int n = _cards.size();
		if (n > 0) {
			_cards.get(n - 1)._imageView.getScreenRect(rect);
		}
		rect.left = _originX;
		rect.top = _originY + yOffset;
		if (n == 0) {
			rect.right = rect.left + _activity.cardWidth;
			rect.bottom = rect.top + _activity.cardHeight;
		}
	}

	/**
	 * x and y scale the face-down shift and facedX and facedY the face-up shift. Example: x = 1
	 * with card width 150 gives 150 / 50 = 3 pixels. Only the right-handed shift copies are
	 * refreshed here.
	 */
	public void setDeckDirections(float x, float y, float facedX, float facedY) {
		final int cw = _activity.cardWidth;
		final int ch = _activity.cardHeight;

		gridAlignX = gridAlignY = gridAlignFacedX = gridAlignFacedY = false;

		if (x > 0 && x < 2) {
			gridAlignX = true;
		}
		if (y > 0 && y < 2) {
			gridAlignY = true;
		}
		if (facedX > 0 && facedX < 2) {
			gridAlignFacedX = true;
		}
		if (facedY > 0 && facedY < 2) {
			gridAlignFacedY = true;
		}
	
		// Fixed face-up shift defaults per card width; any width not listed takes the default
		// branch.
		switch (cw) {
		case 250:
			_shiftFacedX = 64;
			_shiftFacedY = 64;
			break;
			
		case 195:
			_shiftFacedX = 49;
			_shiftFacedY = 48;
			break;

		case 180:
			_shiftFacedX = 45;
			_shiftFacedY = 44;
			break;

		case 150:
			_shiftFacedX = 38;
			_shiftFacedY = 37;
			break;

		case 120:
		case 112:
			_shiftFacedX = 30;
			_shiftFacedY = 29;
			break;

		case 60:
		case 56:
			_shiftFacedX = 14;
			_shiftFacedY = 14;
			break;

		case 40:
		case 37:
			_shiftFacedX = 11;
			_shiftFacedY = 10;
			break;

		case 300:
			_shiftFacedX = 75;
			_shiftFacedY = 74;
			break;

		case 125:
		default:
			_shiftFacedX = 23;
			_shiftFacedY = 21;
			break;

		}

		// Portrait screens get 2.5 times the vertical default, e.g. 64 becomes 160; this only
		// survives when facedY is above 1, since smaller factors overwrite it below.
		if (_activity.screenHeight > _activity.screenWidth) {
			_shiftFacedY = (float) (_shiftFacedY * 2.5);
		}

		_shiftX = x * cw / 50;
		_shiftY = y * ch / 75;
		// Shifts above one pixel are rounded to whole pixels, e.g. 2.6 becomes 3; smaller values
		// keep their fraction.
		if (_shiftX > 1) {
			_shiftX = (int) (_shiftX + 0.5f);
		}
		if (_shiftY > 1) {
			_shiftY = (int) (_shiftY + 0.5f);
		}

		// relative faced shifts; larger values keep the card-size defaults above
		if (facedX <= 1) {
			_shiftFacedX = facedX * cw / 50;		
		}
		
		if (facedY <= 1) {
			_shiftFacedY = facedY * ch / 75;
		}

		if (_shiftFacedX > 1) {
			_shiftFacedX = (int) (_shiftFacedX + 0.5f);
		}
		if (_shiftFacedY > 1) {
			_shiftFacedY = (int) (_shiftFacedY + 0.5f);
		}

		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;
	}

	void addDeckSelectionFilter() {
		addImageFilter(CardGameActivity._deckColorFilter_sel);
	}

	/**
	 * Applies the filter directly without touching _state, so restoreDeckFilter can put the
	 * state's filter back later.
	 */
	private void addImageFilter(PorterDuffColorFilter filter) {
		SolitaireImageView view = getTopDeckView();
		if (view == null) {
			return;
		}

		view.setFocusable(true);
		view.requestFocus();
		view._paint.setColorFilter(filter);
		view.invalidate();
	}

	/**
	 * force bypasses the unchanged-state check and clears the focus that addImageFilter gave the
	 * view.
	 */
	void restoreDeckFilter() {
		setDeckState(_state, true);
	}

	int getDeckState() {
		return _state;
	}

	public void setDeckState(int state) {
			setDeckState(state, false);
	}

	/**
	 * Uses the card filters when the deck has a top card and the deck filters on the empty
	 * placeholder. If neither view exists, the state is stored but nothing is redrawn. Any state
	 * other than 1 or 2 clears the filter.
	 */
	public void setDeckState(int state, boolean force) {
		if (_state == state && !force) {
			return;
		}

		_state = state;
		
		SolitaireCardRef card = getTopCard();
		SolitaireImageView imageView = (card == null) ?
				_attributeImage :
				card._imageView;
		if (imageView == null) {
			return;
		}

		if (force) {
			imageView.setFocusable(false);
			imageView.clearFocus();
		}

		Paint paint = imageView._paint;
		switch (state) {
			case 1:
				paint.setColorFilter((card != null) ?
						CardGameActivity._cardColorFilter :
						CardGameActivity._deckColorFilter);
				break;
			case 2:
				paint.setColorFilter((card != null) ?
						CardGameActivity._cardColorFilter_dest : 
						CardGameActivity._deckColorFilter_dest);		
				break;
			case 0:
			default:
				paint.setColorFilter(null);
				break;
		}
		imageView.invalidate();
	}

	/**
	 * Only visible cards are raised, so a newly added card draws above the others in its parent.
	 */
	public void addCard(SolitaireCardRef c) {
		_cards.add(c);
		c._deckRef = this;
		if (!c._visible) {
			return;
		}
		c._imageView.bringToFront();
	}

	public void invalidateDeck() {
		SolitaireImageView view = getTopDeckView();
		if (view != null) {
			view.invalidate();
		}
	}

	private SolitaireImageView getTopDeckView() {
		SolitaireCardRef card = getTopCard();
		return (card == null) ? _attributeImage : card._imageView;
	}

	private void removeCard(int index) {
		_cards.remove(index)._deckRef = null;
	}

	public SolitaireCardRef getTopCard() {
		final int cardCount = _cards.size();
		return (cardCount > 0) ? _cards.get(cardCount - 1) : null;
	}

	public void clear() {
		_cards.clear();
		invalidateDeck();
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
		_index = index;
	}

	/**
	 * The move is recorded before removal, so it captures the source index and the target size as
	 * they were before the move, with the face state unchanged. Moving within the same waste deck
	 * (type 1) puts the card on top without re-laying out the cards.
	 */
	public SolitaireCardRef moveCard(
			int cardIndex,
			SolitaireDeckRef target,
			boolean undoable) {
		SolitaireCardRef card = _cards.get(cardIndex);
		if (undoable) {
			final boolean facedUp = card._isFacedUp;
			_activity.getMoveInProgress().add(
				new SolitaireAtomicMove(
						_index,
						cardIndex,
						facedUp,
						target.getIndex(),
						target._cards.size(),
						facedUp));
		}
		removeCard(cardIndex);
		target.addCard(card);
		// If Waste -> Waste, do not line up!
		if (this == target && _deckType == 1) {
			return card;
		}
		target.lineUpCards();
		return card;
	}

	public SolitaireCardRef moveCard(int cardIndex, SolitaireDeckRef target) {
		return moveCard(cardIndex, target, true);
	}

	public SolitaireCardRef moveCard(
			SolitaireCardRef card,
			SolitaireDeckRef deck,
			boolean undoable) {
		// The card must belong to this deck, since its list index is used directly.
		return moveCard(_cards.indexOf(card), deck, undoable);
	}

	public SolitaireCardRef moveCard(
			SolitaireCardRef card,
			SolitaireDeckRef deck) {
		return moveCard(_cards.indexOf(card), deck, true);
	}

	/**
	 * Raises the given card and every card above it, bottom to top, so their stacking order is
	 * kept. The card must be in this deck.
	 */
	void takeCards(SolitaireCardRef card) {
		final int count = _cards.size();
		int n = _cards.indexOf(card);
		do {
			SolitaireCardRef c = _cards.get(n);
			c._imageView.bringToFront();
		} while (++n != count);
	}

	public boolean isCardAcceptable(SolitaireCardRef card) {
		return _activity.isCardAcceptable(this, card);
	}

	public void lineUpCards() {
		lineUpCards(false);
	}

	/** force places the cards at once, without animation, e.g. after the squeeze mode changed. */
	public void lineUpCards(boolean force) {
			final int n = _cards.size();
			float x, y;
			SolitaireCardRef c;
			
			x = _originX;
			y = _originY + yOffset;

			// A card being dragged, and every card after it, is placed relative to the drag point
			// instead of the deck origin.
			SolitaireCardRef draggingCard = _activity._draggingCard;
			float dragX = _activity._dragPointX;
			float dragY = _activity._dragPointY;
			float shiftX = _activity._dragShiftsX;
			float shiftY = _activity._dragShiftsY;
			int dealBy = _activity.gameStates.getDealBy();

			float shiftFacedX = _shiftFacedX;
			float shiftFacedY = _shiftFacedY;
			// Example: with _shiftY of 30, squeeze modes 0, 1 and 2 give 30, 15 and 0.
			float shiftX_ = _shiftX * (2 - _squeezeMode) / 2;
			float shiftY_ = _shiftY * (2 - _squeezeMode) / 2;

			boolean gridX = false;
			boolean gridY = false;

			for (int i = 0; i < n; i++) {
				c = _cards.get(i);
				if (c == draggingCard) {
					x = dragX - shiftX;
					y = dragY - shiftY;
				}

				// The grid flags come from the shift that led to this card, so the first card is
				// never snapped; e.g. x = 103 snaps to 100.
				int drawX = (int) x, drawY = (int) y;

				if (gridX) {
					drawX = 4 * ((int) (x / 4));
				}
				if (gridY) {
					drawY = 4 * ((int) (y / 4));
				}

				// During a drag or when forced, cards are placed at once; otherwise they go
				// through moveTo.
				if (draggingCard != null || force) {
					c.setPosition(drawX, drawY);
				} else {
					c.moveTo(drawX, drawY);
				}

				// No shift is added after the last card.
				if (i != n - 1) {
					boolean isFaced = c._isFacedUp;
					// In a waste deck only the last dealBy cards fan with the face-up shift.
					// Example: 10 cards with dealBy 3 gives indices 0 to 6 the face-down shift.
					if (_deckType == 1 && i < n - dealBy) {
						isFaced = false;
					}
					if (isFaced) {
						x += shiftFacedX;
						y += shiftFacedY;
						gridX = gridAlignFacedX;
						gridY = gridAlignFacedY;
					} else {
						x += shiftX_;
						y += shiftY_;
						gridX = gridAlignX;
						gridY = gridAlignY;
					}
				} else {
					gridX = false;
					gridY = false;
				}
			}

	}

	/**
	 * Base decks (type 0) get D.EMPTY_BASE_REF as the reference card. This method does not call
	 * updateDeckBitmap itself.
	 */
	public void initDeckView(ViewGroup contentPlane) {
		if (currentAttribute == -1) {
			// no deck attribute assigned yet
			return;
		}
		SolitaireCardRef refCard = (_deckType == 0) ? D.EMPTY_BASE_REF : null;
		final SolitaireImageView grid = new SolitaireImageView(
				refCard,
				this,
				_activity);
		grid.setContentDescription(_deckType + "." + _index);
		contentPlane.addView(grid);
		_attributeImage = grid;
	}

	/**
	 * Acts only on a change, and the bitmap is refreshed only if the placeholder already exists.
	 */
	public void setDeckAttribute(int attributeIndex) {
		if (attributeIndex != currentAttribute) {
			currentAttribute = attributeIndex;
			updateDeckBitmap();
		}
	}

	public void requestDeckLayout() {
		if (_attributeImage != null) {
			_attributeImage._params.x = _originX;
			_attributeImage._params.y = _originY;
			_attributeImage.requestLayout();
		}
		lineUpCards();
	}

	public void updateDeckBitmap() {
		if (_attributeImage != null) {
			Bitmap bitmap = RoundedBitmap.roundedBitmap.getRoundedGBBitmap(
					currentAttribute);
			_attributeImage.setUnfacedBitmap(bitmap);
			_attributeImage.invalidate();
		}
	}

	/**
	 * The current position includes the old yOffset. The move is animated when the activity allows
	 * it; otherwise the layout parameters are changed.
	 */
	private void moveToY(int y) {
		if (_originY + yOffset == y) {
			return; // no change
		}
		if (_attributeImage == null) {
			return; // no GUI attached
		}
		if (_activity._canAnimate) {
			_attributeImage.animate().y(y).setDuration(D.MOVE_DURATION).start();
		} else {
			_attributeImage._params.y = y;
			_attributeImage.requestLayout();
		}
	}

	/**
	 * Alpha runs 0 to 255 over 500 ms and then reverses once. Each frame installs a fresh SRC_ATOP
	 * filter on the top view, and reaching alpha 0 restores the state's filter.
	 */
	public void blink(final int argb) {
		ValueAnimator blink = ObjectAnimator.ofInt(0, 255);
		blink.addUpdateListener(animation -> {
			int alpha = (int) animation.getAnimatedValue();
			PorterDuffColorFilter filter = new PorterDuffColorFilter(
					ColorUtils.setAlphaComponent(argb, alpha),
					PorterDuff.Mode.SRC_ATOP);
			addImageFilter(filter);

			if (alpha == 0.0) {
				restoreDeckFilter();
			}
		} );

		blink.setDuration(500);
		blink.setRepeatMode(ValueAnimator.REVERSE);
		blink.setRepeatCount(1);
		blink.start();

	}

	/**
	 * Copies only position and shift geometry; cards, flags, grid alignment, squeeze mode and
	 * left-hand support are not copied.
	 */
	public void injectVisualAttributesTo(SolitaireDeckRef d) {
		d._originY = _originY;

		d._leftOriginX = _leftOriginX;
		d._rightOriginX = _rightOriginX;
		d._originX = _originX;

		d._shiftFacedX = _shiftFacedX;
		d._shiftFacedY = _shiftFacedY;
		d._leftShiftX = _leftShiftX;
		d._leftShiftFacedX = _leftShiftFacedX;
		d._rightShiftX = _rightShiftX;
		d._rightShiftFacedX = _rightShiftFacedX;
		d._shiftX = _shiftX;
		d._shiftY = _shiftY;

		d.yOffset = this.yOffset;
	}

	public void highlightImageView(int color) {
		if (_attributeImage != null) {
			_attributeImage.highlightImageView(color);
		}
	}

	public void resetViewAppearance() {
		if (_attributeImage != null) {
			_attributeImage.resetViewAppearance();
		}
	}

	/**
	 * Example: a card of 150 by 200 at origin (100, 50) with no offset gives (175, 200).
	 */
	public void getVisualHintPointTo(Point p) {
		p.set(
			_originX + _activity.cardWidth / 2,
			_originY + yOffset + (_activity.cardHeight * 3) / 4);
	}

	@Override
	public String toString() {
		final String[] decks = {
			"FAKE", "BASE", "WASTE", "HOME", "DEALT", "CELL"
		};
		final String[] states = {
			"", "-ACTIVE", "-DEST"
		};

		StringBuilder sb = new StringBuilder(128);

		// Produces text such as "[✓YD.:3:HOME-DEST:<...>]" followed by the card count. _deckType +
		// 1 indexes the names, so type -1 maps to FAKE.
		sb.append("[").append(_deckEnabled ? "\u2713" : "x").
			append(_acceptsCards ? "Y" : "N").
			append(_dragEnabled ? "D" : ".").
			append(_autoHomeEnabled ? "A:" : ".:").
			append(_index).append(":").
			append(decks[_deckType + 1]).
			append(states[_state]).
			append(":").
			append("<");

		for (SolitaireCardRef sc : _cards) {
			sb.append(sc.toString());
		}

		sb.append(">]\t\t\u2211").append(_cards.size());

		return sb.toString();
	}

	public boolean isLeftHandleEnabled() {
		return _isLeftHandSupported;
	}

	/**
	 * Pairs with restoreDeckState, which puts back the drag and accept flags saved here.
	 */
	public void saveDeckState() {
		_savedDragEnabled = _dragEnabled;
		_savedAcceptsCards = _acceptsCards;
	}

	public void restoreDeckState() {
		_dragEnabled = _savedDragEnabled;
		_acceptsCards = _savedAcceptsCards;
	}
}
