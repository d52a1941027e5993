/*
 * Represents one playing card on the table: suit, value, face side, owning pile, and an image view
 * added to the activity's main layout when the card is built. Position changes go through moveTo,
 * which either starts the card's single reusable CardAnimation from the old layout position or
 * records the target without animating, then always writes the new layout params through
 * setPosition. setFacedParams picks the sprite-sheet cell by moving the view's source rectangle,
 * and getBitmap cuts the same cell out as a separate bitmap. setFacedUp appends a Move to the
 * activity's moves list and reads the owning pile's index, so it needs _deckRef set. setCardState
 * shows highlight states by changing the alpha and color filter of the view's paint.
 */
package com.quameto.android.solitaire.klondike;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;

import java.util.Random;

public class SolitaireCardRef 
{
	/**
	 * Highlight states for setCardState. INACTIVE is the only state that lowers alpha, so leaving
	 * INACTIVE is what restores full opacity.
	 */
	public static final int NORMAL = 0;
	public static final int ACTIVE = 1;
	public static final int INACTIVE = 2;
	public static final int DISABLED = 3;
	public static final int DESTINATION = 4;
	/**
	 * Bound to the looper of the thread that builds the card; executeOnLanding posts to it when
	 * animation is off.
	 */
	public Handler mHandler = new Handler();

	public int _suit;
	public int _value;
	public SolitaireDeckRef _deckRef;
	int	_state;
	Bitmap _bitmapFacedUp;

	public boolean _isFacedUp;
	/**
	 * Set only by setFacedParams. After an animated setFacedUp it keeps the old side until
	 * setFacedParams runs.
	 */
	public boolean _shownFacedUp;
	public SolitaireImageView _imageView;
	/**
	 * Pending action for the current animation's landing; null when nothing is pending.
	 */
	public Runnable _landingAction;
	CardAnimation _cardAnimation;
    ScaleAnimation _finAnimation;
    CardGameActivity _activity;
    
	public SolitaireCardRef(){}
	
	public SolitaireCardRef(int suit,int value){
		_suit = suit;
		_value = value;
	}
	
	public SolitaireCardRef(int suit,int value,
			int x,int y,
			Boolean faced_up,
			CardGameActivity activity){
		_activity = activity;
		_suit = suit;
		_value = value;
		
		SolitaireImageView imageView;
		// The view is one pixel wider and taller than the card bitmap.
		imageView = new SolitaireImageView(0,0,
				CardGameActivity.CARD_WIDTH+1,CardGameActivity.CARD_HEIGHT+1,
				_deckRef,activity);
		imageView.setDrawingCacheEnabled(false);
		imageView._cardRef = this;
		_imageView = imageView;
		setPosition(x, y); 
		_isFacedUp = faced_up;
		setFacedParams();
		
		_landingAction = null;
        
		// One animation object per card, reused for every move and flip, so starting it again
		// restarts the same instance.
		CardAnimation animSet = new CardAnimation(this);
		animSet.setDuration(D.MOVE_DURATION);
        animSet.setInterpolator(_activity._linearInterpolator);
		_cardAnimation = animSet;
        
        Random random = _activity.random;
		// Scales from full size to nothing about the card's centre. Duration and start offset are
		// each random in 300 to 1299 ms, and reverse repeats run forever, so cards pulse out of
		// step; it is not started here.
		ScaleAnimation finAnimation = new ScaleAnimation(1,0,1,0,
	              CardGameActivity.CARD_WIDTH/2, CardGameActivity.CARD_HEIGHT/2);        
        finAnimation.setDuration(random.nextInt(1000)+300);
        finAnimation.setStartOffset(random.nextInt(1000)+300);
        finAnimation.setFillAfter(true);
        finAnimation.setRepeatCount(Animation.INFINITE);
        finAnimation.setRepeatMode(Animation.REVERSE);
        finAnimation.setInterpolator(_activity._linearInterpolator);        
		_finAnimation = finAnimation;        
		
		
	    activity.mainLayout.addView(imageView);
	}
	
	/**
	 * With animation off, the action is posted and runs on a later loop pass, not inside this
	 * call; otherwise it replaces any earlier pending action.
	 */
	public void executeOnLanding(Runnable action){
	
		if(!_activity._canAnimate){
			mHandler.post(action);
			_landingAction = null;
		}
		else{
			_landingAction = action; //execute after landing
		}
	}
	
    public Bitmap getBitmap(){
	    int currentSuit = _suit;
	    int currentValue = _value;
		Rect cardRect;

		cardRect=new Rect(0, 0, CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT);
	    
	    // Format 1 folds values above 6 into extra columns, e.g. suit 2, value 9 reads column 6,
	    // row 2.
	    if(currentValue > 6 && CardGameActivity.cardsFormat == 1){
	    	currentValue -= 7;
	    	currentSuit += 4;
	    }	

	    // Format 2 restarts rows at each value band 0-3, 4-6, 7-10, 11+, e.g. value 12 reads row
	    // 1.
	    if(CardGameActivity.cardsFormat == 2){
	    	if(currentValue > 10){
	    		currentValue -= 11;
	    	}
	    	else if(currentValue > 6){
	    		currentValue -= 7;
	    	}
	    	else if(currentValue > 3){
	    		currentValue -= 4;
	    	}
	    }
	    
	    cardRect.offsetTo(currentSuit * CardGameActivity.CARD_WIDTH, currentValue * CardGameActivity.CARD_HEIGHT);
	
	    int index =  0;
	    
	    // Cards 300 px wide or larger read from sheets 1 to 4 chosen by value band; smaller ones
	    // use sheet 0.
	    if(CardGameActivity.CARD_WIDTH >= 300){
	    		index = getLargeCardsSheetIndex();
	    	
    	}
    	
	    // A new bitmap is cut on each call and also kept in _bitmapFacedUp.
	    _bitmapFacedUp = MyBitmap.createBitmap(
			CardGameActivity.cardsSheetRef[index], 
		    currentSuit * CardGameActivity.CARD_WIDTH,  
		    currentValue * CardGameActivity.CARD_HEIGHT, 
		    CardGameActivity.CARD_WIDTH, 
		    CardGameActivity.CARD_HEIGHT);

		return _bitmapFacedUp;
	}
	
	/**
	 * Value bands map to sheets: 0-3 to 1, 4-6 to 2, 7-10 to 3, 11 and up to 4; e.g. value 5 gives
	 * 2.
	 */
	public int getLargeCardsSheetIndex(){
		return (_value > 10 ? 4 : (_value > 6 ? 3 : (_value > 3 ?2:1)));

	}
	
	public AbsoluteLayout.LayoutParams getPosition(){
		return _imageView._params;
	}

    public void moveTo(int x, int y){

    	AbsoluteLayout.LayoutParams params = _imageView._params;

    	// Animation applies when animating is allowed or an auto-move is running.
    	boolean isDragging = _activity._canAnimate || _activity._autoMoveInProgress;
    	CardAnimation animSet = _cardAnimation;

    	// Animates only when the target differs. Auto-moves use the auto-move duration, or its
    	// power-saving variant; other moves use MOVE_DURATION. The animation gets the old
    	// coordinates.
    	if(isDragging && (params.x != x || params.y != y)){
    		animSet.setDuration(_activity._autoMoveInProgress ? 
    				(_activity._isPowerSaving ? D.PS_AM_MOVE_DURATION : D.AM_MOVE_DURATION):
    					D.MOVE_DURATION);
    		animSet.setNewPosition(params.x, params.y);
    		animSet.setStartOffset(_activity._animationDelay);
    		
    		_imageView.startAnimation(animSet);
    	}
    	else if(!isDragging){
    		animSet._fromX = x;
    		animSet._fromY = y;
    		
    		animSet._positionSet = false;
    	}
    	
    	// Layout params always take the target, whether or not an animation started.
    	setPosition(x,y);
	}
    

    public void setCardState(int sstate){
    	
    	int old_state = _state;
    	
    	// Re-setting the same state does nothing and skips the redraw.
    	if(old_state == sstate){
    		return;
    	}
    	
    	_state = sstate;

    	Paint paint = _imageView._paint;
    	
    	switch(sstate){
    	case NORMAL:
    		// INACTIVE already cleared the filter, so coming from it only alpha needs restoring;
    		// from other states the filter is cleared and alpha left alone.
    		if(old_state == INACTIVE) paint.setAlpha(255);
    		else paint.setColorFilter(null);
    		break;
    	case ACTIVE:
        	paint.setColorFilter(CardGameActivity._cardColorFilter);
    		if(old_state == INACTIVE) {
    			paint.setAlpha(255);
    		}
    		break;
    	case INACTIVE:
    		// 0x60 is 96 of 255, about 38% opacity.
    		paint.setAlpha(0x60);
    		paint.setColorFilter(null);
    		break;
    	case DISABLED:
        	paint.setColorFilter(CardGameActivity._cardColorFilter_d);
    		if(old_state == INACTIVE) {
    			paint.setAlpha(255);
    		}
    		break;
    	case DESTINATION:
        	paint.setColorFilter(CardGameActivity._cardColorFilter_dest);
    		if(old_state == INACTIVE) {
    			paint.setAlpha(255);
    		}
   		
    		break;
    	}
    	
    	_imageView.invalidate();
    }
    
    
	/**
	 * Uses the same sheet mapping as getBitmap, but on the view's source rectangle; face down
	 * shows cell (0,0).
	 */
	public void setFacedParams(){

	    int currentSuit = _suit;
	    int currentValue = _value;
		Rect cardRect;
		
		if(_isFacedUp){
			cardRect= _imageView._srcRect;
		    if(currentValue > 6 && CardGameActivity.cardsFormat == 1){
		    	currentValue -= 7;
		    	currentSuit += 4;
		    }	

		    if(CardGameActivity.cardsFormat == 2){
		    	if(currentValue > 10){
		    		currentValue -= 11;
		    	}
		    	else if(currentValue > 6){
		    		currentValue -= 7;
		    	}
		    	else if(currentValue > 3){
		    		currentValue -= 4;
		    	}
		    }
		    
		    cardRect.offsetTo(currentSuit * CardGameActivity.CARD_WIDTH, currentValue * CardGameActivity.CARD_HEIGHT);
		}
		else{
			_imageView._srcRect.offsetTo(0, 0);
		}
		
	    _shownFacedUp = _isFacedUp;
	    _imageView.invalidate();
	}
	
	public void setFacedUp(boolean front){
		if(_isFacedUp != front){
			SolitaireDeckRef deckRef = _deckRef;
			
			int deckIndex = deckRef.getIndex();
			boolean cardFacedUp = _isFacedUp;
			int cardIndex = deckRef._cards.indexOf(this);
			
			_isFacedUp = front;
			
			
			// Source and target deck and position match, so the recorded move changes only the
			// face flag.
			Move move = new Move(deckIndex,cardIndex,cardFacedUp,deckIndex,cardIndex,front);
			

			_activity.movesList.add(move);
			
			CardAnimation animSet = _cardAnimation;
			
			if(_activity._canAnimate){
				
		    	animSet.setDuration(_activity._autoMoveInProgress ? 
	    				(_activity._isPowerSaving ? D.PS_AM_MOVE_DURATION : D.AM_MOVE_DURATION):
	    					D.MOVE_DURATION);
	    		
	    		animSet.setStartOffset(_activity._animationDelay);
				_imageView.startAnimation(animSet);
			}
			else{
				// Without animation the new face is drawn at once, and the animation's _faced flag
				// is kept in step with the card.
				setFacedParams();
				animSet._faced = front;
				_imageView.invalidate();
			}
		}
	}
	
	public void setPosition(int x, int y){
		AbsoluteLayout.LayoutParams params = _imageView._params;
		// setLayoutParams is called only when the position really changes.
		if(x != params.x || y != params.y){
			params.x = x;
			params.y = y;
			_imageView.setLayoutParams(params);
		}
	}
	
}
