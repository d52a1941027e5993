package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Busy Aces, started as its own activity and played by touches. */
public class BusyAcesGameTest extends TableTestSupport {

	private static final int CLUBS = 0, HEARTS = 2, SPADES = 3, ACE = 0, KING = 12;

	@Test
	public void playsByTouchesFromTheDealToTheWin() {
		prefs().edit().putBoolean("klondikesmartTapMode", false).commit();
		start(BusyAcesGame.class);
		assertEquals(92, game.baseDeck._cards.size());
		for (SolitaireDeckRef pile : game.dealtDecks) {
			assertEquals(1, pile._cards.size());
			assertTrue(pile.getTopCard()._isFacedUp);
		}
		// A tap turns the stock's top card onto the waste.
		SolitaireCardRef turned = game.baseDeck.getTopCard();
		tap(turned);
		assertEquals(91, game.baseDeck._cards.size());
		assertTrue(turned._isFacedUp);
		assertTrue(turned._deckRef != game.baseDeck);

		// Every card home but the last queen and king of spades; a double tap sends the queen
		// home, and the king follows from the waste by itself.
		clearTable();
		for (int i = 0; i < 102; i++) put(game.allCards[i], game.homeDecks[i / 13 % 4 + i / 52 * 4], true);
		SolitaireCardRef queen = put(game.allCards[102], game.dealtDecks[0], true);
		SolitaireCardRef king = put(game.allCards[103], game.openedBaseDeck, true);
		doubleTap(queen);

		assertSame(game.homeDecks[7], queen._deckRef);
		assertSame(game.homeDecks[7], king._deckRef);
		assertTrue(game.gameStates.gameFinished);
		assertEquals(game.getString(R.string.gameSolved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void anEmptyPileBesideAPileOfTwoLeavesAMove() {
		// stock and waste empty; moving the king to an empty pile uncovers the queen
		start(BusyAcesGame.class);
		clearTable();
		for (int i = 0; i < 102; i++) put(game.allCards[i], game.homeDecks[i / 13 % 4 + i / 52 * 4], true);
		put(game.allCards[102], game.dealtDecks[0], true);
		put(game.allCards[103], game.dealtDecks[0], true);
		assertFalse(game.checkForNoMoves());
	}

	@Test
	public void homesBuildUpBySuitFromTheAceAndPilesDownBySuitOneCardAtATime() {
		start(BusyAcesGame.class);
		clearTable();
		SolitaireDeckRef home = game.homeDecks[0], pile = game.dealtDecks[0], other = game.dealtDecks[1];
		SolitaireCardRef two = put(card(CLUBS, 1), game.openedBaseDeck, true);
		assertFalse(game.isCardAcceptable(home, two));
		assertTrue(game.isCardAcceptable(home, put(card(CLUBS, ACE), pile, true)));
		put(card(CLUBS, ACE), home, true);
		assertTrue(game.isCardAcceptable(home, two));
		assertFalse(game.isCardAcceptable(home, put(card(HEARTS, 1), game.openedBaseDeck, true)));
		assertFalse(game.isCardAcceptable(home, put(card(CLUBS, 2), game.openedBaseDeck, true)));

		assertTrue(game.isCardAcceptable(other, card(SPADES, KING)));
		put(card(HEARTS, 5), pile, true);
		assertTrue(game.isCardAcceptable(pile, card(HEARTS, 4)));
		assertFalse(game.isCardAcceptable(pile, card(SPADES, 4)));
		assertFalse(game.isCardAcceptable(pile, card(HEARTS, 3)));
		put(card(HEARTS, 5), pile, false);
		assertFalse(game.isCardAcceptable(pile, card(HEARTS, 4)));

		// Only the top card of a pile moves: a drag of the card under it moves the top alone, and
		// the card it uncovers goes home by itself.
		put(card(HEARTS, 5), pile, true);
		SolitaireCardRef buried = put(two, other, true);
		SolitaireCardRef four = put(card(HEARTS, 4), other, true);
		assertFalse(game.isCardAcceptable(home, buried));
		drag(buried, pile);
		assertSame(pile, four._deckRef);
		assertSame(home, buried._deckRef);
	}

	@Test
	public void theEmptyStockTakesBackTheWasteOnlyWithScoringOff() {
		start(BusyAcesGame.class);
		while (game.baseDeck.getTopCard() != null) put(game.baseDeck.getTopCard(), game.openedBaseDeck, true);
		tap(game.baseDeck._attributeImage);
		assertTrue(game.baseDeck._cards.isEmpty());

		prefs().edit().putBoolean("klondikescoringOn", false).commit();
		game.dealNewGame();
		int waste = game.baseDeck._cards.size();
		while (game.baseDeck.getTopCard() != null) put(game.baseDeck.getTopCard(), game.openedBaseDeck, true);
		tap(game.baseDeck._attributeImage);
		assertEquals(waste, game.baseDeck._cards.size());
		assertTrue(game.openedBaseDeck._cards.isEmpty());
		for (SolitaireCardRef card : game.baseDeck._cards) assertFalse(card._isFacedUp);
		assertEquals(1, game._rotationsCount);
	}
}
