/*
 * Checks Klondike's move rules and scoring on a started KlondikeActivity. Each test starts the
 * table, usually empties it with clearTable, lays chosen cards with put, and then asks
 * isCardAcceptable or plays the cards with tap and drag. Preferences are written before start,
 * because the table reads the deal-by count, Vegas scoring and the bank as it starts. Scores are
 * read from the static GameStates._score.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quameto.android.solitaire.klondike.KlondikeActivity;

import org.junit.Test;

/** Klondike's rules as the table applies them: what each pile takes, redeals and scoring. */
public class KlondikeRulesTest extends TableTestSupport {

	/**
	 * Suits and values are zero-based indices, as card() takes them, so value 1 is the two and
	 * value 10 the jack.
	 */
	private static final int CLUBS = 0, DIAMONDS = 1, HEARTS = 2, SPADES = 3, ACE = 0, QUEEN = 11, KING = 12;

	@Test
	public void homesTakeAnAceThenTheNextCardOfItsSuitFromATopOnly() {
		start(KlondikeActivity.class);
		clearTable();
		SolitaireDeckRef home = game.homeDecks[0];
		SolitaireCardRef ace = put(card(HEARTS, ACE), game.dealtDecks[0], true);
		SolitaireCardRef two = put(card(HEARTS, 1), game.dealtDecks[1], true);
		assertTrue(game.isCardAcceptable(home, ace));
		// The home refuses the two while the ace is still on its pile; once the ace is home, the
		// same two is taken.
		assertFalse(game.isCardAcceptable(home, two));
		put(ace, home, true);
		assertTrue(game.isCardAcceptable(home, two));
		// A two of another suit is refused even with the ace in place.
		assertFalse(game.isCardAcceptable(home, put(card(DIAMONDS, 1), game.dealtDecks[2], true)));
		put(card(SPADES, 5), game.dealtDecks[1], true);
		// Covering the two on its pile makes it refused, since only a top card goes home.
		assertFalse(game.isCardAcceptable(home, two));
	}

	@Test
	public void pilesTakeAKingWhenEmptyThenTheNextLowerOfTheOtherColourOnAFaceUpCard() {
		start(KlondikeActivity.class);
		clearTable();
		SolitaireDeckRef pile = game.dealtDecks[0];
		assertTrue(game.isCardAcceptable(pile, card(SPADES, KING)));
		assertFalse(game.isCardAcceptable(pile, card(HEARTS, QUEEN)));
		put(card(SPADES, KING), pile, true);
		assertTrue(game.isCardAcceptable(pile, card(HEARTS, QUEEN)));
		assertTrue(game.isCardAcceptable(pile, card(DIAMONDS, QUEEN)));
		assertFalse(game.isCardAcceptable(pile, card(CLUBS, QUEEN)));
		assertFalse(game.isCardAcceptable(pile, card(HEARTS, 10)));
		put(card(HEARTS, KING), game.dealtDecks[1], false);
		// The red king put with false takes no black queen, although a face-up king took a red
		// queen above.
		assertFalse(game.isCardAcceptable(game.dealtDecks[1], card(SPADES, QUEEN)));
	}

	/**
	 * Taps the stock's top card until the stock is empty, whatever the deal-by count.
	 */
	private void dealOutTheStock() {
		while (game.baseDeck.getTopCard() != null) tap(game.baseDeck.getTopCard());
	}

	@Test
	public void vegasTurnsTheStockOverOnceLessThanTheDealBy() {
		prefs().edit().putBoolean("klondikescoringVegas", true).putString("klondikedealBy", "3").commit();
		start(KlondikeActivity.class);
		// With deal by 3, Vegas allows 3 - 1 = 2 turnovers, so passes 1 and 2 each refill the
		// stock and raise _rotationsCount to the pass number.
		for (int pass = 1; pass <= 2; pass++) {
			dealOutTheStock();
			tap(game.baseDeck._attributeImage);
			assertEquals(pass, game._rotationsCount);
			assertFalse(game.baseDeck._cards.isEmpty());
		}
		// A third turnover is refused: the stock stays empty and the count stays at 2.
		dealOutTheStock();
		tap(game.baseDeck._attributeImage);
		assertTrue(game.baseDeck._cards.isEmpty());
		assertEquals(2, game._rotationsCount);

		prefs().edit().putString("klondikedealBy", "1").commit();
		// With deal by 1, 1 - 1 = 0 turnovers are allowed, so the first tap on the empty stock
		// already leaves it empty.
		game.dealNewGame();
		dealOutTheStock();
		tap(game.baseDeck._attributeImage);
		assertTrue(game.baseDeck._cards.isEmpty());
		assertEquals(0, game._rotationsCount);
	}

	@Test
	public void standardScoringCountsMovesTurnedCardsAndRedeals() {
		prefs().edit().putString("klondikedealBy", "3").commit();
		start(KlondikeActivity.class);
		clearTable();
		SolitaireCardRef king = put(card(SPADES, KING), game.openedBaseDeck, true);
		// The running total goes 0 + 5 = 5 for the king from the waste to an empty pile, then + 10
		// = 15 for the ace sent home.
		tap(king);
		assertEquals(5, GameStates._score);
		tap(put(card(HEARTS, ACE), game.openedBaseDeck, true));
		assertEquals(15, GameStates._score);
		put(card(CLUBS, 4), game.dealtDecks[2], false);
		tap(put(card(HEARTS, QUEEN), game.dealtDecks[2], true));
		// The tapped queen moves onto the king, which uncovers the four of clubs; turning it up
		// adds 5, for 20.
		assertSame(king._deckRef, card(HEARTS, QUEEN)._deckRef);
		assertTrue(card(CLUBS, 4)._isFacedUp);
		assertEquals(20, GameStates._score);
		// A five of hearts taken from its home (auto-home leaves it: no black home is up to four).
		for (int value = 1; value <= 4; value++) put(card(HEARTS, value), card(HEARTS, ACE)._deckRef, true);
		put(card(SPADES, 5), game.dealtDecks[3], true);
		// Taking the four of hearts back from its home onto the black five costs 15: 20 - 15 = 5.
		drag(card(HEARTS, 4), game.dealtDecks[3]);
		assertSame(game.dealtDecks[3], card(HEARTS, 4)._deckRef);
		assertEquals(5, GameStates._score);
		dealOutTheStock();
		// The redeal after the stock runs out takes the score from 5 to 0.
		tap(game.baseDeck._attributeImage);
		assertEquals(0, GameStates._score);
	}

	@Test
	public void vegasBetsFiftyTwoPaysFivePerCardHomeAndKeepsTheBank() {
		// With 100 in the bank, the deal bets 52: the score starts at -52 and the bank becomes 100
		// - 52 = 48.
		prefs().edit().putBoolean("klondikescoringVegas", true).putString("klondikedealBy", "3").putInt("GameState_bank", 100).commit();
		start(KlondikeActivity.class);
		assertEquals(-52, GameStates._score);
		assertEquals(48, GameStates._bankValueNew);
		clearTable();
		SolitaireCardRef ace = put(card(HEARTS, ACE), game.openedBaseDeck, true);
		tap(ace);
		// Sending the ace home pays 5, so -52 + 5 = -47, and the status line shows 100 - 47 = 53.
		assertEquals(-47, GameStates._score);
		assertTrue(game.statusLine.getText().toString().startsWith("Bank: $53 "));
		put(card(HEARTS, 1), ace._deckRef, true);
		put(card(HEARTS, 2), ace._deckRef, true);
		put(card(CLUBS, 3), game.dealtDecks[0], true);
		// The cards laid by put scored nothing, so dragging the three of hearts off its home takes
		// back 5: -47 - 5 = -52.
		drag(card(HEARTS, 2), game.dealtDecks[0]);
		assertSame(game.dealtDecks[0], card(HEARTS, 2)._deckRef);
		assertEquals(-52, GameStates._score);

		game.dealNewGame();
		// The next deal bets another 52 from the kept bank: 48 - 52 = -4.
		assertEquals(48 - 52, GameStates._bankValueNew);
	}
}
