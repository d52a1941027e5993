/*
 * Sets up and plays a two-deck game with a stock (baseDeck), a face-up waste (openedBaseDeck),
 * twelve tableau piles and eight home piles. onCreateDecks lays the piles out in three rows and
 * registers them in allDecks, the 104 cards start on openedBaseDeck, and onDealCards moves one
 * face-up card from baseDeck onto each tableau pile. isCardAcceptable holds the building rules:
 * homes build up by suit from value 0, tableau piles build down by suit, and an empty tableau pile
 * takes any card. The game ends when all 104 cards are home, and checkForNoMoves reports a dead
 * position.
 */
package com.quameto.android.solitaires;

public class BusyAcesGame extends CardGameActivity
{
	public BusyAcesGame()
	{
		// An identity matrix: each of the four suits is paired only with itself.
		suitMap = new boolean[][]{{true, false, false, false},
									{false, true, false, false},
									{false, false, true, false},
									{false, false, false, true}};
		
		DEALT_DECKS = 12;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 8;
		
		// Two full decks give 4 × 13 × 2 = 104, the total that isGameFinished compares against.
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT * 2; // 2 decks
	}
	
	@Override
	public void onCreateDecks()
	{
		// Eight card widths with nine equal gaps span the screen; for example, width 800 and card
		// width 80 give (800 - 640) / 9 = 17. The vertical gap fits three rows with four gaps and
		// is capped at 20 * kY.
		DECKS_GAP_X = (screenWidth - cardWidth * 8) / 9;
		DECKS_GAP_Y = (int) Math.min((screenHeight - cardHeight * 3) / 4, 20*kY);

		int offsetX = DECKS_GAP_X;
		// Top of the third row: homes sit at y 0 and the second row at cardHeight + gap.
		int offsetY = (DECKS_GAP_Y + cardHeight) * 2;
		int spaceX = DECKS_GAP_X + cardWidth;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		//Base deck
		baseDeck = new SolitaireDeckRef(offsetX, offsetY, 0, this);
		baseDeck.setDeckDirections(0.1f, 0.1f, 0.0f, 0.0f);
		baseDeck.setDeckAttribute(16);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		
		//Home decks
		int left = screenWidth - spaceX;
		// Homes are placed right to left from the right edge, so homeDecks[0] is the rightmost;
		// the next loop adds them to allDecks in left-to-right order.
		for(int i = 0; i < homeDecks.length; i++)
		{
			SolitaireDeckRef home = new SolitaireDeckRef(left, 0, 2, this);
			home.setDeckDirections(0.0f,0.0f,0.0f, 0.0f);
			home.setDeckAttribute(3);
			home._deckEnabled = true;
			home._dragEnabled = false;
			home._acceptsCards = true;
			home._autoHomeEnabled = false;
			home.allowLeftHanded();
			
			homeDecks[i] = home;
			left -= spaceX;
		}
		for(int i = 0; i < homeDecks.length; i++)
		{
			allDecks.add(homeDecks[homeDecks.length - i -1]);
		}

		//Dealt decks
		left = screenWidth - spaceX;
		// The first six tableau piles share the third row with baseDeck. They are placed right to
		// left in steps of 1.1 × spaceX and are also added to allDecks left to right.
		for(int i = 0; i < DEALT_DECKS/2; i++)
		{
			SolitaireDeckRef dealt = new SolitaireDeckRef(left, offsetY, 3, this);
			dealt.setDeckAttribute(17);
			dealt.setDeckDirections(0.0f,0.0f,0.1f, 0.2f);
			dealt._deckEnabled = true;
			dealt._dragEnabled = true;
			dealt._acceptsCards = true;
			dealt._autoHomeEnabled = true;
			dealt.allowLeftHanded();
			
			dealtDecks[i] = dealt;
			left = (int)(left - spaceX*1.1);
		}
		for(int i = 0; i < DEALT_DECKS/2; i++)
		{
			allDecks.add(dealtDecks[DEALT_DECKS/2 - i -1]);
		}
		
		//Opened deck
		offsetX = DECKS_GAP_X;
		offsetY = (cardHeight + DECKS_GAP_Y);

		openedBaseDeck = new SolitaireDeckRef(offsetX, offsetY, 1, this);
		openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.1f, 0.1f);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = true;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);
		//one more dealt decks
		left = screenWidth - spaceX;
		// The other six tableau piles, dealtDecks[6..11], fill the second row beside
		// openedBaseDeck in the same right-to-left way.
		for(int i = DEALT_DECKS/2; i < DEALT_DECKS; i++)
		{
			SolitaireDeckRef dealt = new SolitaireDeckRef(left, offsetY, 3, this);
			dealt.setDeckAttribute(17);
			dealt.setDeckDirections(0.0f,0.0f,0.1f,  0.2f);
			dealt._deckEnabled = true;
			dealt._dragEnabled = true;
			dealt._acceptsCards = true;
			dealt._autoHomeEnabled = true;
			dealt.allowLeftHanded();
			dealtDecks[i] = dealt;
			left = (int)(left - spaceX*1.1);
		}
		for(int i = DEALT_DECKS/2; i < DEALT_DECKS; i++)
		{
			// As i goes from 6 to 11, the index 6 + 12 - i - 1 runs from 11 down to 6, so this
			// row's leftmost pile is added first.
			allDecks.add(dealtDecks[DEALT_DECKS/2 + DEALT_DECKS - i -1]);
		}
	}

	@Override
	public void onCreateAllCards()
	{
		int index = 0;
		// Two passes over suit, then value, fill allCards[0..103]. The card at index d × 52 + suit
		// × 13 + value gets that suit and value and is stacked on openedBaseDeck.
		for (int d = 0; d < 2; d++)
		{
			for (int i = 0; i < SUITS_COUNT; i++)
			{
				for (int j = 0; j < VALUES_COUNT; j++)
				{
					SolitaireCardRef card = allCards[index];
					card.initCard(i, j, false);
					openedBaseDeck.addCard(card);
					index++;
				}
			}
		}
	}
	
	@Override
	public void onDealCards() 
	{
		// Needs at least twelve cards on baseDeck, because getTopCard can return null (onBaseClick
		// checks for it) and a null here would fail on setFacedUp.
		for (int i = 0; i < DEALT_DECKS; i++)
		{
			SolitaireCardRef card = baseDeck.getTopCard();
			card.setFacedUp(true, false);
			baseDeck.moveCard(card, dealtDecks[i]);
		}
		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef destDeckRef, SolitaireDeckRef srcDeckRef, int startIndex)
	{		
		try
		{
			// Only the source's top card may be dropped, so the result is its index when the
			// destination accepts it and -1 otherwise. An empty source makes get(-1) throw, which
			// the catch reports and also turns into -1.
			int lastIndex = srcDeckRef._cards.size() - 1;
			SolitaireCardRef card = srcDeckRef._cards.get(lastIndex);
			if (destDeckRef.isCardAcceptable(card))
			{
				startIndex = lastIndex;
			}
			else
			{
				startIndex = -1;
			}
		}
		catch(Throwable t)
		{
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + srcDeckRef + ", dst:" + destDeckRef);
			startIndex = -1;
		}
		return startIndex;
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card)
	{
		SolitaireDeckRef home;
		// Homes are tried in index order and the card goes to the first that accepts it. The break
		// keeps a second home from being tried, and autoHomeMove follows the single move.
		for(int i = 0; i < HOME_DECKS; i++)
		{
			home = homeDecks[i];
			if(isCardAcceptable(home, card))
			{
				moveCardToHome(home, card);		
				autoHomeMove();
				break;
			}
		}
	}
	
	
	@Override
	public void onBaseClick(SolitaireDeckRef deck)
	{
		SolitaireCardRef card = deck.getTopCard();
		// A click on an empty deck does nothing.
		if(card == null) return;
		
		deck.moveCard(card, openedBaseDeck);
		card.setFacedUp(true );
		openedBaseDeck.lineUpCards();
		
		finaliseMove(true);
	}
	
	@Override
	public void onEmptyBaseClick()
	{
		// When normalState._isScoringOn is set, the waste is not recycled and super is not called.
		if (GameStates.normalState._isScoringOn) return;
		SolitaireCardRef card;
		// Taking the top card each time reverses the pile, so the card turned over first ends on
		// top of baseDeck and is drawn first again.
		while((card = openedBaseDeck.getTopCard()) != null)
		{
			openedBaseDeck.moveCard(card, baseDeck);
		}
		
		super.onEmptyBaseClick();
	}
	
	@Override
	public boolean checkForNoMoves()
	{
		// Cards left in baseDeck can still be turned over, so the position is never dead while it
		// holds any.
		if(baseDeck._cards.size() != 0) return false;

		int dealt = 0;
		int homes = 0;

		// Checks in turn the waste top onto any tableau pile, each tableau top onto any home,
		// every pair of tableau piles in both directions, and the waste top onto any home. The
		// first possible move returns false.
		while(((dealt < DEALT_DECKS) && (openedBaseDeck._cards.size() != 0)))
		{
			if(isCardAcceptable(dealtDecks[dealt], openedBaseDeck.getTopCard())) return false;
			dealt++;
		}

		dealt = 0;
		while(dealt < DEALT_DECKS)
		{
			homes = 0;
			while(homes < HOME_DECKS)
			{
				if((dealtDecks[dealt]._cards.size() != 0) && (isCardAcceptable(homeDecks[homes], dealtDecks[dealt].getTopCard()))) return false;
				homes++;
			}
			dealt++;
		}

		dealt = 0;
		int dealt2 = 0;
		while(dealt < DEALT_DECKS -1)
		{
			dealt2 = dealt +1;
			while(dealt2 < DEALT_DECKS)
			{
				// Pairs with an empty pile are skipped unless the other pile holds more than one
				// card. An empty dealt pile accepts any card, and moving a lone card would not
				// change the position.
				if((dealtDecks[dealt2]._cards.size() == 0) || (dealtDecks[dealt]._cards.size() == 0))
				{
					// Example: an empty pile paired with a pile of 3 cards gives 3 > 1, so a move
					// exists. Two empty piles, or one card in total, are skipped.
					if (dealtDecks[dealt]._cards.size() + dealtDecks[dealt2]._cards.size() > 1) return false;
					dealt2++;
					continue;
				} 
				if (isCardAcceptable(dealtDecks[dealt2], dealtDecks[dealt].getTopCard()))
				{
					return false; 
				} 
				if (isCardAcceptable(dealtDecks[dealt], dealtDecks[dealt2].getTopCard()))
				{
					return false; 
				} 
				dealt2++;
			}
			dealt++;
		}

		homes = 0;
		while(((homes < HOME_DECKS) && (openedBaseDeck._cards.size() != 0)))
		{
			if(isCardAcceptable(homeDecks[homes], openedBaseDeck.getTopCard())) return false;
			homes++;
		}

		return true;		
	}
	
	@Override
	protected boolean isGameFinished()
	{
		// Sums the eight homes by fixed index, so it relies on HOME_DECKS being 8.
		return CARDS_COUNT 
				== (homeDecks[0]._cards.size() 
						+ homeDecks[1]._cards.size() 
						+ homeDecks[2]._cards.size() 
						+ homeDecks[3]._cards.size() 
						+ homeDecks[4]._cards.size() 
						+ homeDecks[5]._cards.size() 
						+ homeDecks[6]._cards.size() 
						+ homeDecks[7]._cards.size()
				);
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef destDeckRef, SolitaireCardRef card)
	{	
		SolitaireCardRef checkCard = destDeckRef.getTopCard();
		int cardValue = card._value;
		int compareValue = -1;
		
		int suit = card._suit;
		int compSuit = suit;
		
		if (checkCard != null)
		{
			compareValue = checkCard._value;
			compSuit = checkCard._suit;
		}
		
		// home deck
		if(destDeckRef._deckType == 2)
		{
			// For a home, the card must be the top of the pile it sits in, and an empty home takes
			// only value 0. Otherwise the card must match the suit and be one higher; for example,
			// a top 4 of suit 2 accepts a 5 of suit 2.
			if(card != card._deckRef.getTopCard()) return false;
			if(checkCard == null) return (cardValue == 0);
			if(suit != compSuit) return false;
			return (compareValue + 1 == cardValue);
		}
		
		if(checkCard == null)
		{
			// empty dealt deck
			if(destDeckRef._deckType == 3) return true;
		}
		// On an empty pile that is not a tableau pile, compareValue stays -1, which cardValue + 1
		// never equals, so the && stops before checkCard is read. Otherwise the card must be one
		// lower and of the same suit on a face-up top; for example, a 7 accepts a 6.
		return ((compareValue == cardValue + 1) && (checkCard._isFacedUp) && (suit == compSuit));
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card)
	{		
		for(int i = 0; i < HOME_DECKS; i++)
		{
			SolitaireDeckRef home = homeDecks[i];			
			if(isCardAcceptable(home, card))
			{
				// Returns how many cards moved, 1 or 0; the card state is reset to 0 before the
				// move.
				card.setCardState(0);
				moveCardToHome(home, card);
				return 1;
			}
		}
		return 0;
	}
}
