package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Cheops, started as its own activity and played by touches. */
public class CheopsGameTest extends TableTestSupport {

	/** A stock card of equal or neighbouring value to the pyramid card, put on the stock's top. */
	private SolitaireCardRef partnerOnStock(SolitaireDeckRef pyramidDeck) {
		for (SolitaireCardRef card : game.baseDeck._cards) {
			if (Math.abs(card._value - pyramidDeck.getTopCard()._value) <= 1) return put(card, game.baseDeck, true);
		}
		throw new AssertionError("no partner for " + pyramidDeck);
	}

	private boolean open(int pyramidIndex) {
		return game.dealtDecks[pyramidIndex]._dragEnabled && game.dealtDecks[pyramidIndex]._acceptsCards;
	}

	@Test
	public void playsByTouchesFromTheDealToTheWin() {
		prefs().edit().putBoolean("klondikesmartTapMode", false).commit();
		start(CheopsGame.class);
		assertEquals(24, game.baseDeck._cards.size());
		for (SolitaireCardRef card : game.allCards) assertTrue(card._isFacedUp);
		for (int i = 0; i < 28; i++) {
			assertEquals(1, game.dealtDecks[i]._cards.size());
			assertEquals(i >= 21, open(i));
		}
		// A tap on a stock card leaves it there; a double tap turns it onto the waste.
		SolitaireCardRef top = game.baseDeck.getTopCard();
		tap(top);
		assertSame(game.baseDeck, top._deckRef);
		doubleTap(top);
		assertSame(game.openedBaseDeck, top._deckRef);

		// A card dropped on a pyramid card makes a pair, which goes home for 20 points; once both
		// cards below it are gone, the card above opens.
		drag(partnerOnStock(game.dealtDecks[21]), game.dealtDecks[21]);
		assertEquals(2, game.homeDecks[0]._cards.size());
		assertEquals(20, GameStates._score);
		assertFalse(open(15));
		drag(partnerOnStock(game.dealtDecks[22]), game.dealtDecks[22]);
		assertEquals(40, GameStates._score);
		assertTrue(open(15));

		// The last pair home wins.
		clearTable();
		for (int i = 0; i < 50; i++) put(game.allCards[i], game.homeDecks[0], true);
		put(game.allCards[50], game.dealtDecks[27], true);
		drag(put(game.allCards[51], game.baseDeck, true), game.dealtDecks[27]);
		assertEquals(52, game.homeDecks[0]._cards.size());
		assertTrue(game.gameStates.gameFinished);
		assertEquals(game.getString(R.string.gameSolved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void pyramidCardsTakeEqualOrNeighbouringValuesAndTheWasteOnlyStockCards() {
		start(CheopsGame.class);
		clearTable();
		SolitaireDeckRef pyramid = game.dealtDecks[21];
		put(card(0, 6), pyramid, true);
		for (int value = 0; value < 13; value++) {
			assertEquals(Math.abs(value - 6) <= 1, game.isCardAcceptable(pyramid, put(card(1, value), game.openedBaseDeck, true)));
		}
		assertFalse(game.isCardAcceptable(game.dealtDecks[22], card(1, 6)));
		assertTrue(game.isCardAcceptable(game.openedBaseDeck, put(card(2, 3), game.baseDeck, true)));
		assertFalse(game.isCardAcceptable(game.openedBaseDeck, put(card(2, 3), game.dealtDecks[22], true)));

		// A covered card cannot be picked up.
		SolitaireCardRef covered = put(card(3, 5), game.dealtDecks[15], true);
		put(card(3, 7), game.dealtDecks[16], true);
		drag(covered, game.dealtDecks[16]);
		assertSame(game.dealtDecks[15], covered._deckRef);
	}

	@Test
	public void theOpenedCardsStayOpenAfterARestartAndCloseOnUndo() {
		prefs().edit().putBoolean("klondikesmartTapMode", false).putLong("klondikeseed", 5).commit();
		start(CheopsGame.class);
		// Stock cards go to the waste until the waste card pairs with both cards under pyramid
		// card 15.
		while (!open(15)) {
			doubleTap(game.baseDeck.getTopCard());
			SolitaireCardRef card = game.openedBaseDeck.getTopCard();
			for (int i = 21; i <= 22; i++) {
				SolitaireCardRef pyramidCard = game.dealtDecks[i].getTopCard();
				if (pyramidCard != null && Math.abs(pyramidCard._value - card._value) <= 1) {
					drag(card, game.dealtDecks[i]);
					break;
				}
			}
		}
		controller.recreate();
		game = controller.get();
		idle(50);
		assertTrue(open(15));
		assertTrue(game.dealtDecks[22]._cards.isEmpty());

		assertTrue(game.loadUndo());
		assertEquals(1, game.dealtDecks[22]._cards.size());
		assertFalse(open(15));
	}

	@Test
	public void theEmptyStockTakesBackTheWasteFaceUpOnlyWithScoringOff() {
		start(CheopsGame.class);
		while (game.baseDeck.getTopCard() != null) put(game.baseDeck.getTopCard(), game.openedBaseDeck, true);
		tap(game.baseDeck._attributeImage);
		assertTrue(game.baseDeck._cards.isEmpty());

		prefs().edit().putBoolean("klondikescoringOn", false).commit();
		game.dealNewGame();
		while (game.baseDeck.getTopCard() != null) put(game.baseDeck.getTopCard(), game.openedBaseDeck, true);
		tap(game.baseDeck._attributeImage);
		assertEquals(24, game.baseDeck._cards.size());
		for (SolitaireCardRef card : game.baseDeck._cards) assertTrue(card._isFacedUp);
	}
}
