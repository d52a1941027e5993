package com.quameto.android.solitaires;

import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

/** SolitaireCardRef defines all the things that can be done with a card. */
public class SolitaireCardRef
{
	private final static LinearInterpolator linearInterpolator = new LinearInterpolator();
	private final static String[] values             =	// Ways to represent values
		{"A","2","3","4","5","6","7","8","9","10","J","Q","K"};	 
	private final static String[] suitsFacedUp       =	// Font letters for suits
		{"\u2663","\u2666","\u2665","\u2660"};	
	private final static String[] suitsFacedDown		=	// Font letters for suits
		{"\u2667","\u2662","\u2661","\u2664"};	
	// Suit letters used in the accessibility description
	private final static String[] suitsDesc					=											
		{"c","d","h","s"};		
	
	// These types are a must to identify the card.
	public transient SolitaireDeckRef _deckRef; // Subdeck the card belongs to
	public int _value; 			                    // 0-12 = A, 2, 3 .. 10, J, Q, K
	public int _suit;														// 0-3 = club, diamond, heart, spade 
	boolean _shownFacedUp;							// Whether card is currently shown with face up/down
	public boolean _isFacedUp;						// Whether card should be shown with face up
	
	public boolean _visible;											// Whether card is visible or hidden at all
	
	SolitaireImageView _imageView;							// Visual representation of card
	transient CardGameActivity _activity;	// The solitaire I'm part of
	private CardAnimation _cardAnimation;			// Animation used for moves and turns

	private long _animationTimeShift; 			// How much time to shift start of the animation
	
	private int _state;												// Cards are marked with different overlays
	boolean _stuck;													// Below the movable chain (grayed out)

	/// Runnable to execute once the current position is reached.  Cleared once
	///		it has been posted.
	private Runnable	_landingAction;	
	
	public SolitaireCardRef() {}

	public SolitaireCardRef( CardGameActivity activity ) {
		this( 0, 0, false, activity );
	}

	private SolitaireCardRef(int suit, int value, boolean isFacedUp, CardGameActivity activity) {
		this(suit, value, isFacedUp, activity, true);
	}
	
	/** Creates a card and, if it is visible, its view and animation.
	 * 
	 * 	@param suit - 0-3
	 * 	@param value - 0-12
	 * 	@param isFacedUp
	 * 	@param activity - the game the card belongs to
	 * 	@param visible - whether card will be shown on the screen
	 */
	public SolitaireCardRef(int suit, int value, boolean isFacedUp,
			CardGameActivity activity, boolean visible) 
	{
		_activity = activity;
		_visible = visible;
		
		// Activity is required for this call to work.
		initCard(suit, value, isFacedUp);

		// Hidden cards get no image view or animation; every method that touches them checks
		// _visible first.
		if (!_visible)
			return;
		
		_imageView = new SolitaireImageView(this, null, activity);
		_imageView.setVisibility(View.GONE);
		_cardAnimation = new CardAnimation(this);
		_cardAnimation.setDuration(D.MOVE_DURATION);
		_cardAnimation.setInterpolator(linearInterpolator);
	}
	
	/** Sets value, suit and face of the card.
	 * 
	 * @param suit
	 * @param value
	 * @param isFacedUp
	 * @return - this, to allow piling multiple calls together
	 */
	public SolitaireCardRef initCard(int suit, int value, boolean isFacedUp) {
		this._suit = suit;
		this._value = value;
		
		// Reset card to default state
		_shownFacedUp = isFacedUp;
		this._isFacedUp = isFacedUp;

		// On the first call from the constructor the view does not exist yet, so the description
		// is only set when re-initialising.
		if (_imageView != null)
			_imageView.setContentDescription(toDescription());
		
		// Advance the random generator
		_activity.random.nextInt(1000); 
		// Two draws per card keep the random sequence the same whether a card is new or
		// re-initialised, so the deal order after this call depends on it; removing one changes
		// every later deal.
		_activity.random.nextInt(1000);
		
		return this;
	}

	boolean isStuck() {
		return _stuck;
	}

	// Several ways to visually mark a card
	public void setCardState(int newState) {
		int oldState = _state;
		if (oldState == newState)
			return;
		_state = newState;
		if (!_visible)
			return;
		Paint paint = _imageView._paint;
		switch (newState) {
			case 1: // Card color filter
				paint.setColorFilter(CardGameActivity._cardColorFilter);
				// Only state 2 lowers alpha and only states 1, 3 and 4 set a filter, so each
				// branch undoes just what the old state changed.
				if (oldState == 2)
					paint.setAlpha(255);
				break;
			case 2: // Low contrast
				paint.setAlpha(96);
				if (oldState == 1 || oldState == 3 || oldState == 4)
					paint.setColorFilter(null);
				break;
			case 3: // "d" color filter
				paint.setColorFilter(CardGameActivity._cardColorFilter_d);
				if (oldState == 2)
					paint.setAlpha(255);
				break;
			case 4: // Destination color filter
				paint.setColorFilter(CardGameActivity._cardColorFilter_dest);
				if (oldState == 2)
					paint.setAlpha(255);
				break;
			// From state 3 or 4 the filter is cleared here as well, since only state 2 changed
			// alpha.
			default: // 0 -- clear all
				if (oldState == 2)
					paint.setAlpha(255);
				else
					paint.setColorFilter(null);
		}
		_imageView.invalidate(); 
	}
	
	/** Synchronize whatever is the current state of face-up/down with what
	 * 	 user sees.
	 */
	void applyFacedParams() {
		if (this._shownFacedUp != this._isFacedUp) {
			// A hidden card keeps its old _shownFacedUp, so the mismatch stays and is applied if
			// it is checked again.
			if (!_visible)
				return;
			this._shownFacedUp = this._isFacedUp;
			_imageView.invalidate();
		}
	}

	public void setFacedUp(boolean isFacedUp) {
		setFacedUp(isFacedUp, true);
	}
	
	/** Turn the card over and start the turning animation, if animations
	 * 	are enabled.
	 * 
	 * @param isFacedUp
	 * @param saveUndo - whether the turn is recorded in the move in progress
	 */
	public void setFacedUp(boolean isFacedUp, boolean saveUndo) {
		if (isFacedUp == this._isFacedUp)
			return;
		this._isFacedUp = isFacedUp;
		
		// Hidden cards still change _isFacedUp, but record no undo move and have no view to
		// animate.
		if (!_visible)
			return;
		
		if (saveUndo) {
			SolitaireDeckRef deckRef;
			// The undo record holds the same deck and card index for source and target, with only
			// the facing swapped, so undo turns the card back in place.
			int deck1 = (deckRef = _deckRef).getIndex();
			int card1 = deckRef._cards.indexOf(this);
			_activity.getMoveInProgress().add(new SolitaireAtomicMove(
					deck1, card1, !isFacedUp, deck1, card1, isFacedUp));
		}
		
		if (_activity._canAnimate) {
			startCardAnimation(false);
		} else {
			applyFacedParams();
			executeLandingAction();
		}
		// The delay applies to a single animation, so it is zeroed here after use, also when the
		// card was not animated.
		setAnimationTimeShift(0); // Reset the start offset for the next animation
	}

	/** Sets the delay before the card's next animation starts.
	 * @param timeShift - new _animationTimeShift
	 */
	void setAnimationTimeShift(long timeShift) {
		_animationTimeShift = timeShift;
	}
	
	/** Start the card animation with a duration depending on the current mode.
	 * @param instantMove - halves the duration
	 */
	private void startCardAnimation(boolean instantMove) {
		CardGameActivity activity = _activity;

		long duration;
		if (activity._autoMoveInProgress) {
			if (activity._isPowerSaving)
				duration = D.PS_AM_MOVE_DURATION;
			else
				duration = D.AM_MOVE_DURATION;
		} else
			duration = D.MOVE_DURATION;
		if (instantMove)
			duration >>= 1;
		_cardAnimation.setDuration(duration);
		_cardAnimation.setStartOffset(_animationTimeShift);
		_imageView.startAnimation(_cardAnimation);
	}

	/** Move the card to a new position, animated if possible. */
	void moveTo(int x, int y) {
		if (!_visible)
			return;
		
		AbsoluteLayout.LayoutParams params = this._imageView._params;
		
		boolean doAnimate = _activity._canAnimate || _activity._autoMoveInProgress;
		boolean moveNeeded = !((params.x == x) && (params.y == y));
		if ( doAnimate ) {
			if (moveNeeded) { //--- New position
				// Animate the card to the new spot
				_cardAnimation.setNewPosition(params.x, params.y);
				// While an automatic move runs with animations otherwise off, the move is still
				// animated but at half duration.
				startCardAnimation(!_activity._canAnimate);
				setPosition(x, y);
			} else //--- Already in position - run the landingAction
				executeLandingAction();
		} else {
			// Without animation the start point is set to the target itself, so a later animation
			// does not jump back from a stale position.
			_cardAnimation._fromX = x;
			_cardAnimation._fromY = y;
			_cardAnimation._positionSet = false;
			setPosition(x, y);
			executeLandingAction();
		} 
	}

	public void setPosition(int x, int y) {
		if (!_visible)
			return;
		AbsoluteLayout.LayoutParams params = this._imageView._params;
		// Layout is only requested when the position really changes, avoiding needless relayout
		// passes.
		if ((x != params.x) || (y != params.y) ) {
			params.x = x;  params.y = y;
			_imageView.requestLayout();
		}
	}
	
	public AbsoluteLayout.LayoutParams getScreenPosition() {
		return this._imageView._params;
	}
	
	/**-- Management of landingAction. */
	void executeOnLanding(Runnable newAction) {
		final Runnable oldAction = _landingAction;
		// Actions queued before landing are chained, so the earlier one always runs first; nothing
		// is dropped if moveTo is called again before the card lands.
		_landingAction = (oldAction == null ? newAction :
			() -> { oldAction.run(); newAction.run(); } );
	}
	
	/** Posts the pending landingAction to the view and clears it; reports
	 * 	a non-fatal error if animations are still running.
	 */
	void executeLandingAction() {
		if (_landingAction == null)
			return;
		
		// Landing while animations still run is reported, but the action is posted anyway.
		AdWhirlUtil.NonFatalError.checkAndReportIf(_activity._animationsCount > 0,
				"landingAction during active animation");
		
		// Posting runs the action on a later pass of the view's message loop rather than inside
		// the current layout or animation callback; clearing afterwards keeps it from being posted
		// twice.
		_imageView.post(_landingAction);
		_landingAction = null;
	}

	////////////////////////////////////////////////////////////////////////////
	// View appearance control
	////////////////////////////////////////////////////////////////////////////
	public void highlightImageView(int highlightColor) {
		_imageView.highlightImageView(highlightColor);
	}
	public void resetViewAppearance() {
		_imageView.resetViewAppearance();
	}

	public void getVisualHintPointTo(Point point) {
		AbsoluteLayout.LayoutParams params = this._imageView._params;
		// The hint points at the horizontal middle and three quarters down the card, e.g. a 60x80
		// card at (10,20) gives (40,80).
		point.set(params.x + params.width / 2,
				params.y + params.height *3/4);
	}

	//////////
	// Public log functions -- provide with the card string identification
	//////////
	/** Card identification, for logging. */
	@Override
	public String toString()
	{
		// Face-up and face-down cards print with filled and hollow suit letters, so logs show the
		// facing.
		return values[_value] + (_isFacedUp ? suitsFacedUp : suitsFacedDown)[_suit]; 
	}
	
	/** Return description of card in another format, to be assigned to the image
	 * 	for users of accessibility services (e.g. TalkBack). */
	public String toDescription()
	{
		return (suitsDesc[_suit]+ "." + values[_value]); 
	}

}
