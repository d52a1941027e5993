/*
 * Runs a pyramid solitaire where cards are paired by dropping one onto a pyramid card of equal or
 * adjacent value, and each two-card stack goes to the single home deck. onCreateDecks lays out a
 * stock, an opened stock, the home deck and 28 pyramid decks in seven rows. onDealCards puts one
 * card on each pyramid deck. After the deal and after an undo, wasteCardsAndUpdateDecksSelections
 * runs wasteCards, which recomputes which pyramid decks are playable and clears pairs until none
 * are left. The game is won when the home deck holds all 52 cards.
 */
package com.quameto.android.solitaires;

public class CheopsGame extends CardGameActivity {
	public CheopsGame() {
		// 28 = 1+2+...+7, one deck per pyramid cell.
		DEALT_DECKS  = 28;
		SUITS_COUNT  = 4;
		VALUES_COUNT = 13;
		HOME_DECKS  = 1;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;

		_isBackPresent = false;
		twistAnimationOnClick = true;
	}

	@Override
	public void onCreateDecks() {
		// Spreads the spare width over 8 gaps around 7 cards, then caps each gap at a third of a
		// card width.
		DECKS_GAP_X = (screenWidth - (7*cardWidth))/8;
		if (DECKS_GAP_X > cardWidth/3)
			DECKS_GAP_X  = cardWidth/3;
		// Fits 7 row steps below a 60*kY margin, capped at half a card height, so pyramid rows
		// overlap vertically.
		DECKS_GAP_Y = Math.min((int)((screenHeight - 60*kY - cardHeight)/7.0),cardHeight/2);

		int x = DECKS_GAP_X;
		int y = 1;
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		baseDeck = new SolitaireDeckRef(x,y,0,this);
		baseDeck.setDeckDirections(0, 0, 0.1f, 0.1f);
		baseDeck.setDeckAttribute(16);
	    baseDeck._deckEnabled = true;
	    baseDeck._dragEnabled = true;
	    baseDeck._acceptsCards = false;
	    baseDeck._autoHomeEnabled = false;
	    baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		x += cardWidth + DECKS_GAP_X;
		openedBaseDeck = new SolitaireDeckRef(x,y,1,this);
		openedBaseDeck.setDeckAttribute(17);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = true;
		openedBaseDeck._autoHomeEnabled = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);

		x = this.screenWidth - cardWidth - DECKS_GAP_X;
		SolitaireDeckRef _home = new SolitaireDeckRef(x,y,2,this);
		_home.setDeckDirections(0, 0, -0.1f, 0.1f);
		_home.setDeckAttribute(2);
		_home._deckEnabled = true;
		_home._dragEnabled = false;
		_home._acceptsCards = false;
		_home._autoHomeEnabled = false;
	    _home.allowLeftHanded();
		allDecks.add(_home);
		homeDecks[0] = _home;

		// Pyramid of dealt decks: row N holds N decks
		x = this.screenWidth/2 + DECKS_GAP_X/2;
		for(int row =1; row <=7; row++)  {
		    for (int col =0; col <7; col++)  {
		    	// Row N stops after N columns, which gives the triangle.
		    	if (col == row) break;
		    	int x1 = x - (cardWidth + DECKS_GAP_X)/2*row;
		    	int y1;
		    	x1 += (cardWidth + DECKS_GAP_X)*col;
		    	y1 = DECKS_GAP_Y/3+DECKS_GAP_Y*row;
				int i = col + row*(row-1)/2;
			    _home = new SolitaireDeckRef(x1,y1,3,this);
			    _home.setDeckDirections(0, 3, 0, 14);
			    _home._deckEnabled = true;
			    _home._dragEnabled = true;
			    _home._acceptsCards = true;
			    _home._autoHomeEnabled = false;
			    allDecks.add(_home);
			    dealtDecks[i] = _home;
		    }
	    }
	}

	@Override
	public void onDealCards() {
	// One card from the base deck to each dealt deck; the bottom row is open
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireCardRef _card = baseDeck.getTopCard();
			baseDeck.moveCard(_card,dealtDecks[i]);
		    if (i > 20) {
		    	dealtDecks[i]._dragEnabled  = true;
		    	dealtDecks[i]._acceptsCards = true; 
		    }
		}
		
		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef _clickedCard) {
		// move the clicked card from the base deck to the opened base deck
		if (_clickedCard != null) {
			// Only a card on the base deck reacts; any other card returns without calling super.
			if (_clickedCard._deckRef == baseDeck) {
				baseDeck.moveCard(_clickedCard, openedBaseDeck);
				openedBaseDeck.lineUpCards();
				finaliseMove(false);
			} else {
				return;
			}
		} else {
			return;
		}
		
		super.onCardDoubleClick(_clickedCard);
	}

	@Override
	public void onEmptyBaseClick() {
    // When scoring is on, an empty base click does nothing, and the opened cards stay where they
    // are.
    if (GameStates.normalState._isScoringOn) {
    	return;
    }
		
	// empty base deck selected - move cards from open base deck to left base deck
	do {
		SolitaireCardRef _card = openedBaseDeck.getTopCard();
		if (_card == null) {
			break;
		}
	    this.openedBaseDeck.moveCard(_card, baseDeck);
	    } while (true);

		super.onEmptyBaseClick();
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef _currentCard) {
		SolitaireDeckRef _currentDeck = _currentCard._deckRef;
		if (_currentDeck._deckType != 3) {
			return _currentCard;
		}
		int size = _currentDeck._cards.size();
		SolitaireCardRef _bottomCard = null;
		int dropPos = -1;
		for (int dragPos = size-1; dragPos >= 0; dragPos--) {
			_currentCard = _currentDeck._cards.get(dragPos);
			if (_currentCard._isFacedUp) {
				dropPos = dragPos;
				continue;
			}
			else break;
		}
		if (dropPos < 0) return null;
		for (int dragPos = dropPos; dragPos <= size-1; dragPos++) {
			_bottomCard = _currentDeck._cards.get(dragPos);
			if (size-1 == dragPos ) {
				break;
			}
			boolean accept = false;
			for (SolitaireDeckRef _deckRef:_allDecks) {
				if (_deckRef != _currentDeck && _deckRef._acceptsCards && _deckRef._deckEnabled) {
					if (isCardAcceptable(_deckRef, _bottomCard)) {
						accept = true;
				        break;
					}
				}
			}
			if (accept) {
				break;
			}
		}
	
		return _bottomCard;
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef _destDeck, SolitaireDeckRef _srcDeck, int dragIndex) {
		try {
			int size = _srcDeck._cards.size();
			for (int i = dragIndex; i < size; i++) {
				if (_destDeck.isCardAcceptable(_srcDeck._cards.get(i))) {
					return i;
				}
			}
		} catch (Throwable th) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + dragIndex + ", src:" + _srcDeck + ", dst:" + _destDeck);
		}
		return -1;
	}

	@Override
	public boolean loadUndo() {
		boolean result = super.loadUndo();
		wasteCardsAndUpdateDecksSelections();
		return result;
	}

	/**
	 * For rows 1 to 6, deck n at row r has the two decks below it at n+r and n+r+1. For example,
	 * deck 4 in row 3 rests on decks 7 and 8, and it becomes playable only when both are empty.
	 */
	private void wasteCards() {
		int row,col;
		boolean any;
		// Add additional scores to user, if last two cards remain in deck
		do {
			any = false;
			for (row=1;row<=6;row++) {
		        for (col=0;col<6;col++) {
		      	  if (col == row) break;
		      	  int n = col + row*(row-1)/2;
		      	  if (dealtDecks[n + row]._cards.size() == 0 && dealtDecks[n + row+1]._cards.size() == 0) {
		      		  dealtDecks[n]._dragEnabled  = true;
				      dealtDecks[n]._acceptsCards = true;
				      continue;
		      	  }
				  dealtDecks[n]._dragEnabled  = false;
				  dealtDecks[n]._acceptsCards = false;
		          
		        }	
			}
		    // Any pyramid deck holding exactly two cards, which is a dropped pair, is emptied into
		    // home for 20 points. The outer loop repeats because each removal can free the deck
		    // above. It ends because every pass removes two cards.
		    for (row=0;row<DEALT_DECKS;row++) {
		  	   if (dealtDecks[row]._cards.size() == 2) {
		  		   any = true;
		  		   dealtDecks[row].moveCard(dealtDecks[row].getTopCard(), homeDecks[0]);
		  		   dealtDecks[row].moveCard(dealtDecks[row].getTopCard(), homeDecks[0]);
		  		   
		  		   addScores(20);
		  		   break;
		  	   }
		    }
		} while (any);
	}
	
	@Override
	protected boolean isGameFinished() {
		return homeDecks[0]._cards.size() == CARDS_COUNT;
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef _destDeck,SolitaireCardRef _card) {
	    SolitaireCardRef _topCard = _destDeck.getTopCard();
	    int _cardValue = _card._value;
	    int _topValue = -1;
	    if (_topCard != null) {
	        _topValue = _topCard._value;
	    }
	    // A card taken from a pyramid deck may not go onto the opened stock.
	    if (_destDeck._deckType == 1 && _card._deckRef._deckType == 3)
	        return false;

	    // A pyramid deck needs a top card of equal or adjacent value; for example, a top card of 7
	    // accepts 6, 7 or 8. Other destinations pass here, and callers also check _acceptsCards.
	    if(_destDeck._deckType == 3) {
	        if (_topCard == null ) {
	        	return false;
	        } else if ( _cardValue == _topValue+1 || _cardValue == _topValue-1 || _cardValue == _topValue) {
	            return true;
	        }
	        return false;
	    }
	    return true;
	}

	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		// wasteCards runs first, so super refreshes selections from the updated flags.
		wasteCards();
		super.wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public boolean dropCards(SolitaireCardRef _card) {
		// Outside an active game, the drag is dropped and the call still reports true.
		if (!checkGameInProgress()) {
			_draggingCard = null;
			return true;
		}

		SolitaireDeckRef _srcDeck = _card._deckRef;
		int srcType = _srcDeck._deckType;

		SolitaireDeckRef _dstDeck;
		if (_isClickMode) {
			_dstDeck = _clickDestinationDeck;
		} else {
			_dstDeck  = getDestinationDeck(_card, true);
		}
		_draggingCard = null;
		if (_dstDeck != null && _srcDeck != _dstDeck)  {
			final int dragIndex = _srcDeck._cards.indexOf(_card);

			try {
				SolitaireCardRef thisPlacedCard = _srcDeck._cards.get(dragIndex);

				// Moving with new state
				thisPlacedCard.setCardState(0);
				// Index failures are reported rather than thrown, so line-up and finaliseMove
				// below still run.
				_srcDeck.moveCard(dragIndex, _dstDeck);
			} catch (Throwable th) {
				collectReportWithDecks("Cards/decks index failure on " + _card);
			}

		    // Cards on the opened stock are not re-laid out after a move.
		    if (srcType != 1) {
		      _srcDeck.lineUpCards();
		    }
			finaliseMove(srcType, _dstDeck._deckType, false);

			// Cancelling drag state
			try {
				for (SolitaireCardRef sc : _srcDeck._cards) {
					sc.setCardState(0);
				}
			} catch (Throwable th) {
				collectReportWithDecks("Cards/decks index failure on " + _card);
			}

			return true;
		} else  { //return back
		    // When there is no destination, a card from the opened stock slides back to its drag
		    // origin, and other decks are simply laid out again.
		    if (srcType == 1) {
		        _takenCard.moveTo(_cardOriginX,_cardOriginY);
		    } else
		        _srcDeck.lineUpCards();
		}
		return true;
	}
}
