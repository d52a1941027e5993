/*
 * Applies Klondike rules on top of ExternalGame by setting up and reading the shared StubActivity
 * stored in activity. init must run first, because every other method reads the fields it sets.
 * After that, onCreateDecks builds the base, opened-base, four home and seven dealt decks;
 * onCreateAllCards creates the cards and onDealCards lays out the tableau. isCardAcceptable is the
 * single placement rule, and onCardDoubleClick, tryCardToHome, onGetBottomCard and (through the
 * activity) finishing checks all build on it. Several overrides pass straight through to the
 * super* methods of ExternalGame.
 */
package com.quameto.android.solitaire.klondike;

import com.quameto.android.solitaires.SolitaireCardRef;
import com.quameto.android.solitaires.SolitaireDeckRef;

import java.util.ArrayList;

public class KlondikeGame extends ExternalGame {

	@Override
	public void autoHomeMove() {
		// The no-argument form always asks for the auto-home pass to repeat.
		autoHomeMove(true);
	}

	@Override
	public void autoHomeMove(boolean repeatAutoHomeMove) {
		superAutoHomeMove(repeatAutoHomeMove);
	}

	@Override
	public ArrayList<Integer> calculateAchievement(boolean isCheated,
			int undoCount, long points, int rounds, int moves, int seconds) {
		// The list stays empty unless all CARDS_COUNT cards sit on the four home decks.
		ArrayList<Integer> achievements = new ArrayList<Integer>();
		if (activity.CARDS_COUNT == (
			  activity.homeDecks[0]._cards.size() +
			  activity.homeDecks[1]._cards.size() +
			  activity.homeDecks[2]._cards.size() +
			  activity.homeDecks[3]._cards.size())){
			if (seconds<120)
				achievements.add(R.string.achievementFastSolution);
			if (moves<120)
				achievements.add(R.string.achievementShortSolution);		
			if (rounds<1)
				achievements.add(R.string.achievementSingleRound);
			if (!isCheated){
				// The point thresholds add up, so a game with 6000 points and no cheating gets
				// both the 5000 and the 2000 achievement.
				if (points>=10000)
					achievements.add(R.string.achievement10000Points);
				if (points>=5000)
					achievements.add(R.string.achievement5000Points);
				if (points>=2000)
					achievements.add(R.string.achievement2000Points);
			}
		}
		return achievements;
	}

	@Override
	public boolean checkForNoMoves() {
		// The stalemate check always reports that moves remain.
		return false;
	}

	@Override
	public boolean dropCards(final SolitaireCardRef cardThatIsUnderSelection) {
		return superDropCards(cardThatIsUnderSelection);
	}

	@Override
	public void init(StubActivity acti) {
		// The suitMap set below decides which suit may sit on which in the dealt decks: suits 0
		// and 3 take 1 and 2, and 1 and 2 take 0 and 3, never the same suit.
		this.activity = acti;
		//Set game properties
		activity.suitMap = new boolean[][]{
				{false, true,  true, false},
				{true,  false, false,true},
				{true,  false, false,true},
				{false, true,  true, false}};
		activity.cardHeight = 90;
		activity.cardWidth = 60;
		activity.DEALT_DECKS = 7;
		// onCreateDecks later recomputes DECKS_GAP_X from the screen width, so this value only
		// holds until then.
		this.activity.DECKS_GAP_X = 8;
		this.activity.DECKS_GAP_Y = 5;
		this.activity.SUITS_COUNT = 4;
		this.activity.VALUES_COUNT = 13;
		this.activity.HOME_DECKS = 4;
		// 4 suits times 13 values gives 52, the total that the finishing and achievement checks
		// compare against.
		this.activity.CARDS_COUNT = 
				activity.SUITS_COUNT
				*activity.VALUES_COUNT;
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck,
			SolitaireCardRef card) {
		boolean isAcceptable = false;
		SolitaireCardRef topCard = deck.getTopCard();
		int cardValue = card._value;
		// An empty deck acts as if its top value were -1, so under the "one higher" rule only
		// value 0 can start it.
		int topValue = topCard!=null ? topCard._value : -1;
		int cardSuit = card._suit;
		// an empty deck compares against the card's own suit
		int topSuit  = topCard!=null ? topCard._suit  : cardSuit;
		switch (deck._deckType) {
		case 2:
			// Type 2 is the type onCreateDecks gives the home decks, which take a card only when
			// it is the top card of the deck it comes from, so a run can never be dropped there as
			// one move.
			if (card==card._deckRef.getTopCard()){
				if (cardValue==0 && topCard==null){
					if (deck==activity.homeDecks[cardSuit] ||
							!gameSettings.GAMESTARTEDASMULIPLAY)
						isAcceptable = true;
				} else 
					if (cardSuit==topSuit && topValue+1==cardValue){
						isAcceptable = true;
					} 
			}
			break;
		// Every other deck type follows the tableau rule: an empty deck takes only value 12, the
		// highest of 0..12. Otherwise the top card must be face up and exactly one higher, and
		// suitMap must allow the pair; for example a suit-1 card of value 5 on a face-up suit-0
		// card of value 6 passes, because suitMap[1][0] is true.
		default:
			if (topCard==null){
				isAcceptable = (cardValue==12) ? true : false;
			} else 
				isAcceptable = 
					(topValue==cardValue+1 && topCard._isFacedUp) ? 
							activity.suitMap[cardSuit][topSuit] : false;
			break;
		}
		return isAcceptable;
	}

	@Override
	public boolean isGameFinished() {
		// Clearing the selection here means every caller, even one that ignores the result, leaves
		// no card selected.
		activity.resetSelection();
		activity.initSelectedDeck();
		// Under Vegas scoring the base deck gets attribute 16 once the rotation count reaches
		// getDealBy()-1; otherwise it gets 1.
		if (activity._rotationsCount >= activity.gameStates.getDealBy()-1 && activity._isScoringVegas){
			activity.baseDeck.setDeckAttribute(16);
		} else {
			activity.baseDeck.setDeckAttribute(1);
		}		
		// With seed 399999, more than three cards on the home decks already counts as finished;
		// any other seed needs all the cards there.
		if (activity._seed==399999 &&
				(activity.homeDecks[0]._cards.size() +
				 activity.homeDecks[1]._cards.size() +
				 activity.homeDecks[2]._cards.size() +
				 activity.homeDecks[3]._cards.size()) > 3){			
			return true;
		} else {
			if (activity.CARDS_COUNT == (
					  activity.homeDecks[0]._cards.size() +
					  activity.homeDecks[1]._cards.size() +
					  activity.homeDecks[2]._cards.size() +
					  activity.homeDecks[3]._cards.size())){			
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean loadUndo() {
		return superLoadUndo();
	}

	@Override
	public void onBaseClick(SolitaireDeckRef base) {
		SolitaireCardRef baseCard;
		// Turns up to getDealBy() cards and stops early when the base runs out: with a deal of 3
		// and two cards left, both move and the loop breaks.
		for (int i=0;i<activity.gameStates.getDealBy();i++){
			baseCard = base.getTopCard();
			if (baseCard!=null){
				base.moveCard(baseCard, activity.openedBaseDeck);
				baseCard.setFacedUp(true);					
			} else {
				break;
			}
		}
		activity.openedBaseDeck.lineUpCards();
		activity.finaliseMove(false);
		// The automatic home move runs only in one-card deal mode.
		if (activity.gameStates.getDealBy()==1){
			activity.autoHomeMove();
		}
		// The result is ignored; the call is made for its selection reset and base-attribute
		// update.
		isGameFinished();
	}

	@Override
	public void onCardClick(final SolitaireCardRef card) {
		if (!card._isFacedUp){
			activity.faceUpCard(card);
		}
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		// Only the first home deck that accepts the card gets it, after which the automatic home
		// pass runs.
		for(int i=0;i<activity.HOME_DECKS;i++){
			if(isCardAcceptable(activity.homeDecks[i], card)){
				activity.moveCardToHome(activity.homeDecks[i], card);
				activity.autoHomeMove();
				break;
			}
		}
	}

	@Override
	public void onCreateAllCards() {
		for (int i=0;i<activity.SUITS_COUNT;i++){
			for (int j=0;j<activity.VALUES_COUNT;j++){
				// Card slots are laid out suit by suit, so suit 2 value 5 uses allCards[2*13+5] =
				// allCards[31]; every card starts face down in the opened base deck.
				activity.openedBaseDeck.addCard(activity.allCards[i*activity.VALUES_COUNT+j].initCard(i,j,false));
			}
		}		
	}

	@Override
	public void onCreateDecks() {
		// Seven card widths and eight equal gaps fill the screen: with width 480 and cardWidth 60
		// the gap is (480-420)/8 = 7, and xPlacer, the step from one column to the next, is 67.
		this.activity.DECKS_GAP_X = (activity.screenWidth-7*activity.cardWidth)/8;
		final int xPlacer = this.activity.DECKS_GAP_X + activity.cardWidth;
		final int yPlacer = this.activity.DECKS_GAP_Y + activity.cardHeight;
		int xStart = this.activity.DECKS_GAP_X;
		int xStartFromEnd = activity.screenWidth - xPlacer;
		final int yStart = this.activity.DECKS_GAP_Y ;

		activity.homeDecks = new SolitaireDeckRef[activity.HOME_DECKS];
		activity.dealtDecks = new SolitaireDeckRef[activity.DEALT_DECKS];
		//base deck
		activity.baseDeck = new SolitaireDeckRef(xStart, yStart,0,activity);
		activity.baseDeck.setDeckAttribute(1);
		activity.baseDeck.setDeckDirections(1.0f/5.0f, 1.0f/10.0f, 0.0f, 0.0f);
		activity.baseDeck._deckEnabled = true;
		activity.baseDeck._dragEnabled = true;
		activity.baseDeck._acceptsCards = false;
		activity.baseDeck._autoHomeEnabled = false;
		activity.baseDeck.allowLeftHanded();
		activity.allDecks.add(activity.baseDeck);
		//opened base deck
		int xOpenedBase = (int)(xStart + Math.max(this.activity
				.DECKS_GAP_X/2+xPlacer, activity.cardWidth*1.2f));
		// The opened base sits one column step plus half a gap, and at least 1.2 card widths, from
		// the base: with the numbers above that is 7 + max(3+67, 72) = 79.
		activity.openedBaseDeck = new SolitaireDeckRef(xOpenedBase, yStart,1,activity);
		activity.openedBaseDeck.setDeckDirections(1.0f/5.0f , 0f/10.0f, 5.0f, 0f);
		activity.openedBaseDeck._deckEnabled = true;
		activity.openedBaseDeck._dragEnabled = true;
		activity.openedBaseDeck._acceptsCards = false;
		activity.openedBaseDeck.allowLeftHanded();
		activity.mainLayout.removeView(activity.openedBaseDeck._attributeImage);
		activity.allDecks.add(activity.openedBaseDeck);

		//home decks, placed from right to left
		int xHome = this.activity.DECKS_GAP_X + xPlacer*6;
		for (int i=0;i<activity.homeDecks.length;i++){
			SolitaireDeckRef deck = new SolitaireDeckRef(xHome,yStart, 2,activity);
			deck.setDeckDirections(0, 0, 0, 0);
			deck.setDeckAttribute(2);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;			
			deck.allowLeftHanded();
			activity.homeDecks[i]=deck;
			xHome-=xPlacer;
		}
		// Adding the home decks in reverse puts them into allDecks in left-to-right screen order.
		for (int i=0;i<activity.homeDecks.length;i++){
			activity.allDecks.add(activity.homeDecks[activity.homeDecks.length-1-i]);
		}
		// dealed decks
		int xStartDealedDecks, xPlus;
		// In left-handed mode the dealt decks start in the rightmost column and move leftwards.
		if (activity._isLeftHanded){
			xStartDealedDecks = xStartFromEnd;
		} else {
			xStartDealedDecks = xStart;
		}
		if (activity._isLeftHanded){
			xPlus = -1;
		} else {
			xPlus = 1;
		}
		// The dealt row starts below the top row plus one extra vertical gap.
		int yDealed = activity.DECKS_GAP_Y*2 + yPlacer;
		for (int i=0;i<activity.DEALT_DECKS;i++){
			SolitaireDeckRef dealtDeck = new SolitaireDeckRef(xStartDealedDecks,yDealed, 3,activity);
			dealtDeck.setDeckAttribute(2);
			dealtDeck.setDeckDirections(0,0.5f*5,0.0f,1.0f*14);
			dealtDeck._deckEnabled = true;
			dealtDeck._dragEnabled = true;
			dealtDeck._acceptsCards = true;
			dealtDeck._autoHomeEnabled = true;
			dealtDeck.allowLeftHanded();
			activity.allDecks.add(dealtDeck);
			activity.dealtDecks[i] = dealtDeck;
			xStartDealedDecks += (xPlus)*xPlacer;
		}
	}

	@Override
	public void onDealCards() {
		// Round i deals one card to each of the last DEALT_DECKS-i decks, so dealtDecks[k] ends
		// with k+1 cards, 28 in all; the base deck must therefore hold at least 28 cards.
		for (int i=0;i<activity.DEALT_DECKS;i++){
			for (int j=0;j<activity.DEALT_DECKS-i;j++){
				SolitaireCardRef currentCard = activity.baseDeck.getTopCard();
				// Each card is placed just above the top edge of the screen over its target column
				// before it is moved.
				currentCard.setPosition(activity.dealtDecks[activity.DEALT_DECKS-j-1]._originX, -activity.cardHeight-2);
				activity.baseDeck.moveCard(currentCard,activity.dealtDecks[activity.DEALT_DECKS-j-1]);
			}
		}
		for (int i=0;i<activity.DEALT_DECKS;i++){
			// Only the top card of each pile is turned face up.
			activity.dealtDecks[i].getTopCard().setFacedUp(true);
		}
		isGameFinished();		
	}
	@Override
	public void onEmptyBaseClick() {
		activity.revertBase();
	}
	@Override
	public SolitaireCardRef onGetBottomCard(
			SolitaireCardRef firstCardThatIsUnderSelection) {
		SolitaireDeckRef owningDeck = firstCardThatIsUnderSelection._deckRef;
		// For dealt decks (type 3) the card actually picked up depends on the face-up run, not on
		// which card was touched; other deck types return the touched card unchanged.
		if (owningDeck._deckType==3){
			int firstFacedUpIndex = -1;
			int topIndex = owningDeck._cards.size() - 1;
			// Walks down from the top while cards are face up, which leaves firstFacedUpIndex at
			// the lowest card of the run, or -1 when the top card is face down or the deck is
			// empty.
			for (int i = topIndex; i>=0; i--){
				if (owningDeck._cards.get(i)._isFacedUp){
					firstFacedUpIndex = i;					
				} else {
					break;
				}
			}
			if (firstFacedUpIndex>=0){
				//now get first card that can be put in some deck
				for (int i = firstFacedUpIndex; i<=topIndex; i++){
					SolitaireCardRef currentSubStackFirstCard = owningDeck._cards.get(i);
					if (i==topIndex) return currentSubStackFirstCard;
					for (SolitaireDeckRef currentDeck : activity._allDecks){
						if (currentDeck != owningDeck && currentDeck._acceptsCards && 
								currentDeck._deckEnabled && isCardAcceptable
								(currentDeck, currentSubStackFirstCard)) 
							{
								return currentSubStackFirstCard;
							}
					}
				}
			}
			return null;
		} else {
			return firstCardThatIsUnderSelection;
		}
	}
	@Override
	public int onGetDropIndex(SolitaireDeckRef dropDeck, SolitaireDeckRef theDeckWithSelection,
			int firstIndexOfCardWhichIsUnderSelection) {
		// Scans up from the first selected card and returns the index of the first card that
		// dropDeck accepts, or -1 when none does.
		int currentIndexOfCard = firstIndexOfCardWhichIsUnderSelection;
		try {
			ArrayList<SolitaireCardRef> cardsInSourceDeck = 
					theDeckWithSelection._cards;
			int myCardsCount = cardsInSourceDeck.size();
			while (currentIndexOfCard<myCardsCount){
				if(dropDeck.isCardAcceptable(cardsInSourceDeck.get(currentIndexOfCard))){
					return currentIndexOfCard;
				} else {
					currentIndexOfCard++;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// treated as no acceptable card
		}

		return -1;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		for(int i=0;i<activity.HOME_DECKS;i++){
			if(isCardAcceptable(activity.homeDecks[i], card)){
				int value = card._value;
				// Cards of value 0 and 1 go home at once. A higher card is held back unless at
				// least two other home decks are topped by a suit that suitMap pairs with it, each
				// at value-1 or higher; for example, a value-4 card needs two such decks topped by
				// 3 or more. If that fails, the loop tries the next home deck.
				if (value>1){
					int countCardCanBeMoved = 0;
					for (int j = 0;j<activity.HOME_DECKS && countCardCanBeMoved<2; j++){
						if (j!=i){
							SolitaireCardRef topCard = activity.homeDecks[j].getTopCard();
							if (topCard != null && 
									activity.suitMap[card._suit][topCard._suit] && (value-1)<=topCard._value) {
								countCardCanBeMoved++;
							}						
						}					
					}
					if (countCardCanBeMoved < 2){
						continue;
					}
				}
				// The card state is reset to 0 before the move; the method returns 1 when a card
				// moved and 0 otherwise.
				card.setCardState(0);
				activity.moveCardToHome(activity.homeDecks[i], card);
				return 1;
			}
		}		
		return 0;
	}

}
