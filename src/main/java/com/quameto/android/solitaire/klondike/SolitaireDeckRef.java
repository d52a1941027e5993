/*
 * Represents one pile of cards: an ordered list with the top card last, a base image view shown
 * when the pile is empty, layout geometry (origin, per-card shifts, computed width and height),
 * and a highlight state. Cards move between piles through moveCard, which can log a Move, removes
 * the card, appends it to the target, re-lays the target with lineUpCards and recomputes this
 * pile's bounds. lineUpCards walks the cards from bottom to top and places each one at a running
 * offset that grows by the face-up or face-down shift. Many methods throw IllegalStateException
 * when called off the main thread. allowLeftHanded copies the origin and shifts current at its
 * call, so it belongs after setDeckDirections.
 */
package com.quameto.android.solitaire.klondike;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class SolitaireDeckRef {
	/**
	 * Pile highlight states. These values differ from the card states (DESTINATION is 2 here, 4 on
	 * cards), so the two sets are not interchangeable.
	 */
	public static final int NORMAL = 0;
	public static final int ACTIVE = 1;
	public static final int DESTINATION = 2;

	/**
	 * Index 0 is the bottom card and the last element is the top card.
	 */
	public ArrayList<SolitaireCardRef> _cards;

	/**
	 * Card whose bitmap is cached in contestantCardImage; changed through setContestantCard.
	 */
	public SolitaireCardRef contestantCard;
	public Bitmap contestantCardImage = null;
	/**
	 * Starts at -1, so the first setDeckAttribute always loads a bitmap.
	 */
	private int currentAttribute = -1;
	public int _state = NORMAL;

	public int _originX;
	public int _originY;
	
	/**
	 * Offset added after each card: _shiftX/_shiftY for face-down cards, the faced pair for
	 * face-up ones. All are set by setDeckDirections.
	 */
	public float _shiftX;
	public float _shiftY;
	public float _shiftFacedX;
	public float _shiftFacedY;
	/**
	 * Bounds measured from the origin. lineUpCards and calculateRect update them, and getRect
	 * reads them.
	 */
	public int _width;
	public int _height;
	public int _deckType;
	public int _index; //position as deck index in decks
	/**
	 * Mirrored and original values, filled by allowLeftHanded and swapped in by setLeftHanded.
	 */
	public int _leftOriginX;
	public float _leftShiftX;
	public float _leftShiftFacedX;
	public int _rightOriginX;
	public float _rightShiftX;
	public float _rightShiftFacedX;
	public int _destinationDropIndex; 
	
	public SolitaireImageView _attributeImage;
	
	boolean _isLeftHandSupported = false;
	boolean _isFocused;
	
	public boolean _deckEnabled = true;
	public boolean _dragEnabled = true;
	public boolean _acceptsCards = true;
	public boolean _autoHomeEnabled = false;
	
	CardGameActivity _activity;
	
	/**
	 * The base view is two pixels larger than a card. Type 0 piles tag it with D.EMPTY_BASE_REF.
	 */
	public SolitaireDeckRef(int originX,int originY,int type,CardGameActivity activity){
		_activity = activity;
		_originX = originX;
		_originY = originY;
		_deckType = type;
	    _cards = new ArrayList<SolitaireCardRef>(_activity.CARDS_COUNT);

		_width = CardGameActivity.CARD_WIDTH;
	    _height = CardGameActivity.CARD_HEIGHT;
	    SolitaireImageView imageView;
        imageView = new SolitaireImageView(_originX,_originY,
    			CardGameActivity.CARD_WIDTH+2,CardGameActivity.CARD_HEIGHT+2,
    			this,_activity);
        imageView._isDeck = true;
        imageView._cardRef = type == 0 ? D.EMPTY_BASE_REF : null;
        
		_attributeImage = imageView;
		_activity.mainLayout.addView(_attributeImage);
	}

	/**
	 * The card is not taken out of another pile here; moveCard calls removeCard first. Bringing
	 * the view to front keeps drawing order equal to list order.
	 */
	public void addCard(SolitaireCardRef card){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		_cards.add(card); 
		card._deckRef = this;
		card._imageView.bringToFront();
	}
	
	public void addDeckSelectionFilter(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		SolitaireCardRef top_card = getTopCard();
		// Highlights the top card, or the base view when the pile is empty.
		SolitaireImageView imageView = top_card == null ? _attributeImage : top_card._imageView;
		if(imageView != null){
			imageView.setFocusable(true);
			imageView.requestFocus();
			_isFocused = true;
			imageView._paint.setColorFilter(CardGameActivity._deckColorFilter_sel);
			imageView.invalidate();
		}
	}
	
	/**
	 * The left origin mirrors the pile across the screen, e.g. screen 1080, origin 40, width 120
	 * gives 920. The negated shifts fan cards leftward.
	 */
	public void allowLeftHanded(){
		_rightOriginX = _originX; 
		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;
		_leftOriginX = CardGameActivity.SCREEN_WIDTH - _originX - _width; 
		_leftShiftX = -_shiftX;
		_leftShiftFacedX = -_shiftFacedX;
		_isLeftHandSupported = true;
	}
	
	/**
	 * Bounds run from the origin to the far corner of the top card, e.g. origin y 100, top card y
	 * 160, height 180 gives height 240. This assumes the top card lies furthest right and down.
	 */
	public void calculateRect(){
		int length = _cards.size();
		SolitaireCardRef last_card;
		
		if(length > 0){
			last_card = _cards.get(length-1);
			AbsoluteLayout.LayoutParams params = last_card.getPosition();
			_width = params.x+CardGameActivity.CARD_WIDTH-_originX;
			_height = params.y+CardGameActivity.CARD_HEIGHT-_originY;
		}
		else{
			_width = CardGameActivity.CARD_WIDTH;
			_height = CardGameActivity.CARD_HEIGHT;
		}
	}
	
	public void clear(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		// Each view loses its animation and is detached from its parent before the list is
		// emptied.
		for(SolitaireCardRef card: _cards){
			SolitaireImageView iv = card._imageView;
			ViewGroup parent = (ViewGroup) iv.getParent();
			iv.setAnimation(null);
			if(parent != null){
				parent.removeView(iv);
			}
		}
		_cards.clear();
		
		clearContestantCard();
		
		invalidateDeck(this);
	}
	
	public void clearContestantCard(){
		contestantCard = null;
		contestantCardImage = null;
		invalidateDeck(this);
	}
	
	public SolitaireCardRef getContestantCard(){
		return contestantCard;
	}
	
	public int getDeckState(){
		return _state;
	}
	
	public int getIndex(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		return _index;
	}
	
	/**
	 * Writes this pile's bounds into the caller's rect in screen coordinates.
	 */
	public void getRect(Rect rect){
		int ox = _originX;
		int oy = _originY;
		rect.set(ox, oy, ox+_width, oy+_height);
	}
	
	public SolitaireCardRef getTopCard(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

    	int size = _cards.size();
    	return size > 0?_cards.get(size-1):null;
	}
	
	/**
	 * Redraws the top card view of deckRef; when it has no top card, _attributeImage is redrawn.
	 */
	public void invalidateDeck(SolitaireDeckRef deckRef){
		SolitaireCardRef top_card = deckRef.getTopCard();
		(top_card == null ? _attributeImage : top_card._imageView).invalidate();
	}
	
	public boolean isCardAcceptable(SolitaireCardRef cardInfo){
		return _activity.isCardAcceptable(this, cardInfo);
	}

	public boolean isFocused(){
		return _isFocused;
	}
	
	public void lineUpCards(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");
		
		int length = _cards.size();
		float currentX = _originX;
        float currentY = _originY;
		float new_width = CardGameActivity.CARD_WIDTH;
		float new_height = CardGameActivity.CARD_HEIGHT;
		// The card being dragged is placed at the drag point minus the grab offset, and the cards
		// above it follow from there.
		SolitaireCardRef draggingCard = _activity._draggingCard;
		float dragPointX = _activity._dragPointX;
		float dragPointY = _activity._dragPointY; 
		float shiftX = _activity._dragShiftsX;
		float shiftY = _activity._dragShiftsY;
		int deckType = _deckType;
		int dealBy = _activity._dealBy;
		boolean drawStaticDeck = _activity._hideGaps == false;
		float shiftFacedX = _shiftFacedX;
		float shiftFacedY = _shiftFacedY;
		float deltaX = _shiftX;
		float deltaY = _shiftY; 
		ArrayList<SolitaireCardRef> cards = _cards;
		
		for(int position = 0; position < length; position++){
			SolitaireCardRef cardInfo = cards.get(position);
			
			if(cardInfo == draggingCard){
				currentX = dragPointX - shiftX;
				currentY = dragPointY - shiftY;
			}

			// Adds 0.5 before truncating to round positive values, e.g. 12.5 becomes 13.
			int intX = (int)(currentX + 0.5f);
    		int intY = (int)(currentY + 0.5f);

    		// During a drag, positions jump with no animation; otherwise moveTo may animate.
    		if(draggingCard != null){
    			cardInfo.setPosition(intX, intY);
    		}
    		else{
				cardInfo.moveTo(intX, intY);
    		}
    		
    		// No shift follows the top card, so the size is one card plus the shifts of the cards
    		// below it, e.g. three face-up cards with faced shift 29 and height 180 give 238.
    		if(position != (length - 1)){
	    		boolean facedUp = cardInfo._isFacedUp;
	    		// In type 1 piles only the last dealBy cards can use the faced shift, and only
	    		// when gaps are shown. E.g. with 10 cards and dealBy 3, positions 7 and 8 use it,
	    		// and the top card adds nothing.
	    		if(deckType == 1){
	    			if(position < length - dealBy || !drawStaticDeck){
	    				facedUp = false;
	    			}
	    		}
	    		
	    		if(facedUp){
	    			currentX += shiftFacedX; 
		    		currentY += shiftFacedY;
		    		
		    		new_width += shiftFacedX;
	    			new_height += shiftFacedY;
	    		}
	    		else{
	    			currentX += deltaX; 
		    		currentY += deltaY;
		    		
		    		new_width += deltaX;
	    			new_height += deltaY;
	    		}
    		}
    		
    	}
        
		_width = (int)(0.5f + new_width);
		_height = (int)(0.5f + new_height);
	}
	
	public void moveCard(int index,SolitaireDeckRef toDeckRef){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");
		
		// The index is not range-checked, so an out-of-range index makes the list throw.
		moveCard(_cards.get(index), toDeckRef,true);
	}

	public void moveCard(int index,SolitaireDeckRef toDeckRef,boolean isMove){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		// A negative index, such as from a failed indexOf, is ignored.
		if(index >= 0){
			moveCard(_cards.get(index), toDeckRef,isMove);
		}

	}
	
	public void moveCard(SolitaireCardRef card,SolitaireDeckRef toDeckRef){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		moveCard(card, toDeckRef,true);
	}

	/**
	 * Passing false for isMove moves the card without logging a Move.
	 */
	public void moveCard(SolitaireCardRef card,SolitaireDeckRef toDeckRef,boolean isMove){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		if(card != null){     
		
			int deckIndex = getIndex();
			
			boolean cardFacedUp = card._isFacedUp;
			
			int cardIndex = _cards.indexOf(card);
			
			int toDeckIndex = toDeckRef.getIndex();
			// The target position is the target's size before the add, which is where the card
			// lands.
			int addingIndex = toDeckRef._cards.size();
			
			if(isMove){
				Move move = new Move(deckIndex,cardIndex,cardFacedUp,
					 				 toDeckIndex,addingIndex,cardFacedUp);
		
				_activity.movesList.add(move);
			}

			// Removing first means a move within the same pile puts the card back on top.
			removeCard(card);
			toDeckRef.addCard(card);

			// Re-laying is skipped only for a move within a type 1 pile.
			if(this != toDeckRef || _deckType != 1){
				toDeckRef.lineUpCards();
			}
			
			// A type 2 pile on either side triggers a score broadcast and a redraw of the target.
			if(toDeckRef._deckType == 2 || _deckType == 2){
				_activity.broadcastScore(false,false);

				invalidateDeck(toDeckRef);
			}
			
			// Only this source pile's bounds are recomputed here; the target's bounds come from
			// lineUpCards.
			calculateRect();
		}
	}

	public void removeCard(SolitaireCardRef card){
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("called not in UI thread");
		
		int cardIndex = _cards.indexOf(card);
		
		// A card not in this pile is ignored and keeps its _deckRef.
		if(cardIndex >= 0){
			_cards.remove(cardIndex);
			card._deckRef = null;
		}
		
		return;
	}
	
	public void restoreDeckFilter(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		// Forcing reapplies the current filter and also drops any focus set by
		// addDeckSelectionFilter.
		setDeckState(_state,true);
	}
	
	public void setContestantCard(SolitaireCardRef cardRef){
		
		// The bitmap is regenerated only when no image is cached or the suit or value differs. A
		// null cardRef clears the card but leaves the old image in place.
		if(cardRef == null || contestantCardImage == null || contestantCard == null || 
				(cardRef._suit != contestantCard._suit || cardRef._value != contestantCard._value)){
			contestantCard = cardRef;

			if(cardRef != null){
				if(contestantCard != null){
					contestantCardImage = contestantCard.getBitmap();
				}
			}
		}
		
		invalidateDeck(this);
	}
	
	public void setDeckAttribute(int resource){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");
		
		// Reloads only when the resource changes; the bitmap is rounded and sized to one card.
		if(currentAttribute != resource){
			currentAttribute = resource;
			Bitmap bitmap = CardGameActivity.round.getRoundedBitmap(_activity,
					CardGameActivity.elementsSheetRef,resource,
					CardGameActivity.PREFIX,CardGameActivity.CARD_WIDTH,CardGameActivity.CARD_HEIGHT,true);

			_attributeImage.setImageBitmap(bitmap);
			
			_attributeImage.invalidate();
		}
	}
	
	public void setDeckDirections(float leftshiftX, float upshiftY,
								  float leftshiftFacedX,float  upshiftFacedY){
	//scale the shifts to the current card size
        int dw = CardGameActivity.CARD_WIDTH;
        int dh = CardGameActivity.CARD_HEIGHT;

        // The faced shifts come from a table keyed by card width; unlisted widths get 23 and 21.
        switch(dw){
        case 112: 
        case 120:
        	_shiftFacedX = 30;
        	_shiftFacedY = 29;
        	break;
        case 195:
        	_shiftFacedX = 49;
        	_shiftFacedY = 48;
        	break;
        case 300:
        	_shiftFacedX = 75;
			_shiftFacedY = 74;
			break;
        case 250:
        	_shiftFacedX = 64;
        	_shiftFacedY = 64;
        	break;
        case 180:
        	_shiftFacedX = 45;
        	_shiftFacedY = 44;
        	break;
        case 90:
        	_shiftFacedX = 23;
        	_shiftFacedY = 21;
        	break;
        case 56:
        case 60:
        	_shiftFacedX = 14;
        	_shiftFacedY = 14;
        	break;
        	
    	case 37:
    	case 40:
    		_shiftFacedX = 11;
    		_shiftFacedY = 10;
    		break;     		
    	case 150:
    		_shiftFacedX = 38;
    		_shiftFacedY = 37;
    		break;

        default:
			_shiftFacedX = 23;
			_shiftFacedY = 21;        	
        }

        // Face-down shifts scale with card size, e.g. width 120 and leftshiftX 10 give 24; height
        // 180 and upshiftY 15 give 36.
        _shiftX = dw*leftshiftX/50;
        _shiftY = dh*upshiftY/75;

        // Only values above 1 are rounded to whole pixels, so zero, fractional and negative shifts
        // stay as computed.
        if(_shiftX > 1){
        	_shiftX = (int)(_shiftX + 0.5f);
       }
        if( _shiftY > 1){
        	_shiftY = (int)(_shiftY + 0.5f);
       }
           
       // faced shifts above 1 keep the size table values
       if(leftshiftFacedX <= 1){
    	   // A value of 1 or less replaces the table value, scaled like the face-down shift, e.g.
    	   // 0 gives no offset.
    	   _shiftFacedX = dw*leftshiftFacedX/50;
       }
       if(upshiftFacedY <= 1){
    	   _shiftFacedY = dh*upshiftFacedY/75;
       }

       if(_shiftFacedX > 1){
        	_shiftFacedX = (int)(_shiftFacedX + 0.5f);
       }
       if( _shiftFacedY > 1){
        	_shiftFacedY = (int)(_shiftFacedY + 0.5f);
       }

	}
	
	public void setDeckState(int state){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		setDeckState(state,false);
	}
	
	/**
	 * Only the top card's view is tinted, with card filters; an empty pile tints its base with
	 * deck filters. force also clears focus.
	 */
	public void setDeckState(int state,boolean force){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		if(_state != state || force){
			_state = state;
			
			SolitaireCardRef top_card = getTopCard();
			
			SolitaireImageView imageView = top_card == null ? _attributeImage : top_card._imageView;
			
			if(imageView != null){
				if(force){
					imageView.setFocusable(false);
	                imageView.clearFocus();
	                _isFocused = false;
				}
				Paint paint = imageView._paint;
				if(state == ACTIVE){
					paint.setColorFilter(top_card != null ? CardGameActivity._cardColorFilter : CardGameActivity._deckColorFilter);
				}
				else if(state == DESTINATION){
					paint.setColorFilter(top_card != null ? CardGameActivity._cardColorFilter_dest : CardGameActivity._deckColorFilter_dest);
				}
				else{
					paint.setColorFilter(null);
				}

				imageView.invalidate();
			}
		}
	}

	public void setIndex(int index){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		_index = index;
	}

	public void setLeftHanded(boolean is_leftHanded){
		
		// Does nothing unless allowLeftHanded ran. Only the base view's params change here; the
		// cards move when the pile is next lined up.
		if(_isLeftHandSupported){
			if(is_leftHanded){
				_originX = _leftOriginX;
				_shiftX = _leftShiftX;
				_shiftFacedX = _leftShiftFacedX;
			}
			else{
				_originX = _rightOriginX;
				_shiftX = _rightShiftX;
				_shiftFacedX = _rightShiftFacedX;
			}
			
			AbsoluteLayout.LayoutParams params = _attributeImage._params;
			params.x = _originX;
			params.y = _originY;
			
			_attributeImage.invalidate();
		}
	}
	
	public void takeCards(SolitaireCardRef cardInfo){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		int dropCount = _cards.size();
		int dropIndex = _cards.indexOf(cardInfo);
		
		// Raises the given card and every card above it, in order, so a dragged stack draws over
		// other views; a card not in the pile changes nothing.
		if(dropCount != 0 && dropIndex >= 0 && dropIndex <= dropCount-1){
			for(int index = dropIndex; index < dropCount; index++){
				_cards.get(index)._imageView.bringToFront();
			}
		}
	}
	
	public void updateDeckAttribute(){
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new IllegalStateException("called not in UI thread");

		// Resetting to 0 forces setDeckAttribute to reload, unless the stored resource is itself
		// 0.
		int resource = currentAttribute;
		currentAttribute = 0;
		setDeckAttribute(resource);
	}
	
}
