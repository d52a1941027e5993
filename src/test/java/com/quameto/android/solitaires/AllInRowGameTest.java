/*
 * Plays All in a Row through the table helpers inherited from TableTestSupport (start, clearTable,
 * put, tap, doubleTap, card). The deal leaves the stock empty and four face-up cards in each pile.
 * Home cards go one up or down with king and ace wrapping, and a no-moves notice follows when no
 * top fits.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** All in a Row, started as its own activity and played by touches. */
public class AllInRowGameTest extends TableTestSupport {

	/**
	 * The title of the last alert shown tells the solved notice from the no-moves notice.
	 */
	private String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void playsByTouchesFromTheDealToTheWin() {
		start(AllInRowGame.class);
		assertTrue(game.baseDeck._cards.isEmpty());
		for (SolitaireDeckRef pile : game.dealtDecks) {
			assertEquals(4, pile._cards.size());
			for (SolitaireCardRef card : pile._cards) assertTrue(card._isFacedUp);
		}
		// The empty home takes any top; a double tap sends it there for 10 points.
		SolitaireCardRef top = game.dealtDecks[5].getTopCard();
		doubleTap(top);
		assertSame(game.homeDecks[0], top._deckRef);
		assertEquals(10, GameStates._score);

		clearTable();
		// Cards 0 to 50 are put on the home by hand, so the one card on pile 12 is the last:
		// tapping it makes 52 at home and ends the game.
		for (int i = 0; i < 51; i++) put(game.allCards[i], game.homeDecks[0], true);
		tap(put(game.allCards[51], game.dealtDecks[12], true));
		assertEquals(52, game.homeDecks[0]._cards.size());
		assertTrue(game.gameStates.gameFinished);
		assertEquals(game.getString(R.string.gameSolved), latestDialogTitle());
	}

	@Test
	public void theHomeTakesAPileTopOneUpOrDownWithKingAndAceWrapping() {
		start(AllInRowGame.class);
		clearTable();
		SolitaireDeckRef home = game.homeDecks[0], pile = game.dealtDecks[0];
		put(card(0, 12), home, true);
		for (int value = 0; value < 13; value++) {
			// With a king (12) at home only a queen (11) or, by wrapping, an ace (0) fits.
			assertEquals(value == 11 || value == 0, game.isCardAcceptable(home, put(card(1, value), pile, true)));
		}
		put(card(0, 0), home, true);
		// An ace at home takes a king, the wrap the other way.
		assertTrue(game.isCardAcceptable(home, card(1, 12)));
		// A pile takes no card from another pile.
		assertFalse(game.isCardAcceptable(pile, put(card(2, 11), game.dealtDecks[1], true)));

		// A tap under a top that does not fit moves nothing, not even a card below that would.
		SolitaireCardRef two = put(card(3, 1), game.dealtDecks[2], true);
		put(card(3, 6), game.dealtDecks[2], true);
		// The two would fit on the ace at home, but the seven (6) on top does not, so the tap
		// moves nothing.
		tap(two);
		assertSame(game.dealtDecks[2], two._deckRef);
		assertEquals(2, game.dealtDecks[2]._cards.size());
	}

	@Test
	public void noTopFittingTheHomeShowsTheNoMovesNotice() {
		start(AllInRowGame.class);
		clearTable();
		put(card(0, 4), game.homeDecks[0], true);
		SolitaireCardRef six = put(card(1, 5), game.dealtDecks[0], true);
		put(card(2, 9), game.dealtDecks[1], true);
		// The six (5) fits on the five (4); after it the ten (9) fits neither 6 nor 4, so the
		// notice shows.
		tap(six);
		assertSame(game.homeDecks[0], six._deckRef);
		assertEquals(game.getString(R.string.noMoves), latestDialogTitle());
	}
}
