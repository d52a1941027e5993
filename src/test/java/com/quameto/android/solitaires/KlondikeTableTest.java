/*
 * Drives the Klondike table under Robolectric as a player would. Tests start KlondikeActivity (or
 * the start screen, or a test game class), lay cards with put, and play them with tap, doubleTap,
 * drag, the custom menu and key events. They then check deck contents, the static GameStates
 * score, stored preferences, dialogs, started activities and played sounds. Preferences are
 * written before each start, so the table reads them as it opens. Settings changed later take
 * effect only after they are flagged through CardGameApplication.setModifiedState and the activity
 * resumes. The table() string of all decks serves as a fingerprint to compare deals across
 * redeals, recreation and restore.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;

import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The Klondike table, started as the host starts it and played by touches. */
public class KlondikeTableTest extends TableTestSupport {

	/**
	 * Zero-based suit and value indices, as card() takes them; value 12 is the king.
	 */
	private static final int CLUBS = 0, DIAMONDS = 1, HEARTS = 2, SPADES = 3, ACE = 0, KING = 12;

	private CardGameActivity startKlondike() {
		return start(KlondikeActivity.class);
	}

	/**
	 * Joins the string form of every deck, so two equal results mean the same cards lie in the
	 * same decks.
	 */
	private String table() {
		return Arrays.toString(game._allDecks);
	}

	@Test
	public void opensTheTableDealtByTheStoredParameters() throws Exception {
		prefs().edit().putLong("klondikeseed", 4711).putString("klondikedealBy", "3").commit();
		startFirstTime(KlondikeActivity.class);

		// 52 cards less the 1 + 2 + ... + 7 = 28 dealt to the piles leaves 24 in the stock.
		assertEquals(24, game.baseDeck._cards.size());
		for (SolitaireCardRef card : game.baseDeck._cards) assertFalse(card._isFacedUp);
		assertTrue(game.openedBaseDeck._cards.isEmpty());
		for (SolitaireDeckRef home : game.homeDecks) assertTrue(home._cards.isEmpty());
		for (int i = 0; i < 7; i++) {
			SolitaireDeckRef pile = game.dealtDecks[i];
			assertEquals(i + 1, pile._cards.size());
			// On each pile, only the top card is face up.
			for (SolitaireCardRef card : pile._cards) assertEquals(card == pile.getTopCard(), card._isFacedUp);
		}
		assertEquals(3, game.gameStates.getDealBy());
		// The card plane places every card from its layout params, at the card size.
		for (SolitaireCardRef card : game.allCards) {
			assertEquals(card.getScreenPosition().x, card._imageView.getLeft());
			assertEquals(card.getScreenPosition().y, card._imageView.getTop());
			assertEquals(game.cardWidth, card._imageView.getWidth());
		}
		assertNotNull(CardsParameters.cardsParameters.getSheetByIndex(0));
		assertNotNull(CardsParameters.cardsParameters.getBackBitmap());
		// The same stored seed deals the same game.
		String dealt = table();
		game.dealNewGame();
		assertEquals(dealt, table());
		// A first start offers the new-game dialog.
		waitFor(NewGameView.newGameView::isActive);
		assertTrue(NewGameView.newGameView.isActive());
	}

	@Test
	public void playOnTheStartScreenOpensTheKlondikeTable() throws Exception {
		StartupV2 startScreen = Robolectric.buildActivity(StartupV2.class).setup().get();
		// The play button is looked up repeatedly until the start screen has inflated it.
		waitFor(() -> startScreen.findViewById(R.id.playButton) != null);
		startScreen.findViewById(R.id.playButton).performClick();
		idle(50);
		// The intent the button started is taken from the application's shadow and used to build
		// the table activity by hand.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller = Robolectric.buildActivity(KlondikeActivity.class, play).setup().visible();
		game = controller.get();
		idle(50);
		assertEquals(24, game.baseDeck._cards.size());
		assertEquals(7, game.dealtDecks[6]._cards.size());
		// The top card of the seventh pile is visible, so the dealt table was drawn.
		assertEquals(View.VISIBLE, game.dealtDecks[6].getTopCard()._imageView.getVisibility());
	}

	@Test
	public void leftHandedPlayPutsTheStockOnTheRight() {
		prefs().edit().putBoolean("klondikeleftHanded", true).commit();
		startKlondike();
		// Left-handed, the stock stands one gap and one card width in from the right edge, to the
		// right of the first home.
		assertEquals(game.screenWidth - game.DECKS_GAP_X - game.cardWidth, game.baseDeck._originX);
		assertTrue(game.baseDeck._originX > game.homeDecks[0]._originX);
	}

	@Test
	public void theStockDealsByThreeAndTheEmptyStockRedeals() {
		prefs().edit().putString("klondikedealBy", "3").commit();
		startKlondike();
		// One tap turns three cards, so 24 / 3 = 8 taps empty the stock: this one and the seven
		// below.
		tap(game.baseDeck.getTopCard());
		assertEquals(3, game.openedBaseDeck._cards.size());
		assertTrue(game.openedBaseDeck.getTopCard()._isFacedUp);
		for (int i = 0; i < 7; i++) tap(game.baseDeck.getTopCard());
		assertTrue(game.baseDeck._cards.isEmpty());

		// Tapping the empty stock's image turns the waste back over: all 24 cards return face down
		// and one rotation is counted.
		tap(game.baseDeck._attributeImage);
		assertEquals(24, game.baseDeck._cards.size());
		for (SolitaireCardRef card : game.baseDeck._cards) assertFalse(card._isFacedUp);
		assertEquals(1, game._rotationsCount);
	}

	@Test
	public void dragAndDoubleTapMoveCardsWhereTheRulesLet() {
		// Smart tap is off, so the moves here come only from drag and double tap.
		prefs().edit().putString("klondikedealBy", "3").putBoolean("klondikesmartTapMode", false).commit();
		startKlondike();
		clearTable();
		SolitaireCardRef king = put(card(SPADES, KING), game.openedBaseDeck, true);
		drag(king, game.dealtDecks[0]);
		assertSame(king, game.dealtDecks[0].getTopCard());
		// A card the pile does not take goes back.
		SolitaireCardRef seven = put(card(DIAMONDS, 6), game.openedBaseDeck, true);
		drag(seven, game.dealtDecks[0]);
		assertSame(seven, game.openedBaseDeck.getTopCard());
		// A double tap sends a card home.
		SolitaireCardRef ace = put(card(HEARTS, ACE), game.openedBaseDeck, true);
		doubleTap(ace);
		// 2 is the deck type of a home, as cardsThatMayGoHomeGoThereAfterAMove also checks.
		assertEquals(2, ace._deckRef._deckType);
	}

	@Test
	public void aTapMovesTheCardWhereItFitsBest() {
		startKlondike();
		clearTable();
		SolitaireCardRef king = put(card(HEARTS, KING), game.openedBaseDeck, true);
		// Here a single tap moves each card: the red king to the first empty pile, then the black
		// queen onto it.
		tap(king);
		assertSame(game.dealtDecks[0], king._deckRef);
		SolitaireCardRef queen = put(card(CLUBS, 11), game.openedBaseDeck, true);
		tap(queen);
		assertSame(game.dealtDecks[0], queen._deckRef);
	}

	@Test
	public void cardsThatMayGoHomeGoThereAfterAMove() {
		prefs().edit().putString("klondikedealBy", "3").commit();
		startKlondike();
		clearTable();
		SolitaireCardRef ace = put(card(CLUBS, ACE), game.dealtDecks[1], true);
		SolitaireCardRef two = put(card(CLUBS, 1), game.dealtDecks[2], true);
		// The king's move only sets off auto-home: afterwards the club ace and two, each from its
		// own pile, lie together on one home.
		tap(put(card(SPADES, KING), game.openedBaseDeck, true));
		assertEquals(2, ace._deckRef._deckType);
		assertSame(ace._deckRef, two._deckRef);
	}

	@Test
	public void theStatusLineShowsScoreMovesAndTime() {
		prefs().edit().putString("klondikedealBy", "3").commit();
		startKlondike();
		clearTable();
		tap(put(card(SPADES, KING), game.openedBaseDeck, true));
		// Idling two seconds lets the game clock run; the clock reads m:ss, so 125 seconds show as
		// 2:05.
		idle(2000);
		long time = game.gameStates.gameTime;
		assertTrue(time >= 2);
		String clock = String.format(Locale.US, "%d:%02d", time / 60, time % 60);
		// The expected line is score 5 from the king's move, 1 move, and the clock.
		assertEquals(game.getString(R.string.statusStandard, 5, 1, clock), game.statusLine.getText().toString());
	}

	@Test
	public void undoFromTheMenuAndTheBackKeyTakesMovesBackWithTheirScore() {
		// BackButFun "1" makes the back key undo instead of closing, as the end of the test
		// checks.
		prefs().edit().putString("klondikedealBy", "3").putString("BackButFun", "1").commit();
		startKlondike();
		clearTable();
		SolitaireCardRef king = put(card(SPADES, KING), game.openedBaseDeck, true);
		tap(king);
		SolitaireCardRef queen = put(card(HEARTS, 11), game.openedBaseDeck, true);
		tap(queen);
		// The king and the queen each score 5 moving from the waste to a pile: 10.
		assertEquals(10, GameStates._score);

		menu(game.getString(R.string.undo));
		assertSame(game.openedBaseDeck, queen._deckRef);
		assertEquals(5, GameStates._score);
		assertEquals(1, game.gameStates.getMovesCount());

		// The back key then undoes the king's move, bringing the score to 0 while the activity
		// stays open.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertSame(game.openedBaseDeck, king._deckRef);
		assertEquals(0, GameStates._score);
		assertFalse(game.isFinishing());
	}

	@Test
	public void aWonGameCountsWithItsHighScoreAndApplause() {
		startKlondike();
		clearTable();
		// Every card but the king of spades is laid on the home matching its suit index, so the
		// king's move is the last one.
		for (int suit = 0; suit < 4; suit++) {
			for (int value = 0; value < 13; value++) {
				if (suit != SPADES || value != KING) put(card(suit, value), game.homeDecks[suit], true);
			}
		}
		tap(put(card(SPADES, KING), game.openedBaseDeck, true));

		assertTrue(game.gameStates.gameFinished);
		assertEquals(1, prefs().getInt("klondikeWon", 0));
		// The high score is kept under the standard-scoring, deal-by-1 key and is worth the 10 of
		// the one card sent home.
		assertEquals(10, prefs().getInt("klondikeHiScoreStandardBy1", Integer.MIN_VALUE));
		assertFalse(CardGameApplication.getSolitaireStat().isGameInProgress());
		// With no stored rating, 1500 is the starting point, and a win raises it.
		assertTrue(prefs().getInt("rating", 1500) > 1500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.gameSolved), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void aStuckGameOffersUndoOrANewGame() {
		start(BusyAcesGame.class);
		// Twelve piles whose tops (the eight fives and a nine of each suit) take nothing and go
		// nowhere; the last top waits on the waste.
		List<SolitaireCardRef> tops = new ArrayList<>();
		// Value 4 is the five and value 8 the nine.
		for (SolitaireCardRef card : game.allCards) if (card._value == 4) tops.add(card);
		for (int suit = 0; suit < 4; suit++) tops.add(card(suit, 8));
		// Every other card is buried on the first pile, beneath that pile's top.
		for (SolitaireCardRef card : game.allCards) {
			if (!tops.contains(card)) put(card, game.dealtDecks[0], true);
		}
		for (int i = 0; i < 11; i++) put(tops.get(i), game.dealtDecks[i], true);
		SolitaireCardRef last = put(tops.get(11), game.openedBaseDeck, true);
		// Tapping the last top moves it to the twelfth pile; with no move left, the no-moves
		// dialog opens.
		tap(last);

		assertSame(game.dealtDecks[11], last._deckRef);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.noMoves), shadowOf(dialog).getTitle().toString());
		// The negative button undoes that last move, sending the card back to the waste.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(20);
		assertSame(game.openedBaseDeck, last._deckRef);
	}

	@Test
	public void theMenuOffersNewGameOptionsHelpAndClose() throws Exception {
		startKlondike();
		// A sticky battery broadcast at 40 of 100 gives the menu's title item a battery level to
		// draw.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The time is read before the menu opens, so the caption check below passes even if the
		// minute turns meanwhile.
		String timeBefore = android.text.format.DateFormat.getTimeFormat(game).format(new java.util.Date());
		menu(game.getString(R.string.new_g));
		waitFor(NewGameView.newGameView::isActive);
		assertTrue(NewGameView.newGameView.isActive());
		// The title item shows the time (the minute may turn meanwhile) and the battery.
		String caption = game.customMenu._menuIconItem.getCaption();
		assertTrue(caption, caption.equals(timeBefore) || caption.equals(game.customMenu.getCurrentTime()));
		assertNotNull(game.customMenu._menuIconItem.getImageBitmap());
		menu(game.getString(R.string.options));
		// Options and Solution each start another activity, while Close finishes the table.
		assertEquals(SettingsActivityV2.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		menu(game.getString(R.string.solution));
		assertEquals(Help.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		menu(game.getString(R.string.close));
		assertTrue(game.isFinishing());
	}

	/**
	 * Reaches the SoundPool through private fields: the static soundManager instance, its
	 * soundHandler, and that handler's soundPool. The handler's looper is idled first, so sounds
	 * queued on it have played before the pool is inspected.
	 */
	private static SoundPool soundPool() throws Exception {
		Field manager = SoundManager.class.getDeclaredField("soundManager");
		manager.setAccessible(true);
		Field handler = SoundManager.class.getDeclaredField("soundHandler");
		handler.setAccessible(true);
		Object soundHandler = handler.get(manager.get(null));
		Field pool = soundHandler.getClass().getDeclaredField("soundPool");
		pool.setAccessible(true);
		shadowOf(((android.os.Handler) soundHandler).getLooper()).idle();
		return (SoundPool) pool.get(soundHandler);
	}

	@Test
	public void movesPlayTheirSoundsWhenSoundIsOn() throws Exception {
		prefs().edit().putString("klondikedealBy", "3").commit();
		startKlondike();
		tap(game.baseDeck.getTopCard());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.put_card));

		shadowOf(soundPool()).clearPlayed();
		prefs().edit().putBoolean("soundOn", false).commit();
		// As in settingsChangedElsewhereApplyOnReturn, the changed sound setting applies only once
		// it is flagged and the activity pauses and resumes.
		CardGameApplication.setModifiedState(64);
		controller.pause().resume();
		tap(game.baseDeck.getTopCard());
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.put_card));
	}

	@Test
	public void theGameSurvivesRotationAndProcessDeath() {
		prefs().edit().putString("klondikedealBy", "3").commit();
		startKlondike();
		tap(game.baseDeck.getTopCard());
		tap(game.baseDeck.getTopCard());
		String played = table();

		// recreate takes the configuration-change path, and the played table must survive it.
		controller.recreate();
		game = controller.get();
		idle(50);
		assertEquals(played, table());

		controller.pause().stop().destroy();
		// Clearing the static GameStates makes the next start load the game from storage, as after
		// a new process.
		GameStates.normalState = null;
		GameStates._score = -1;
		startFirstTime(KlondikeActivity.class);
		assertEquals(played, table());
		assertEquals(2, game.gameStates.getMovesCount());
		assertTrue(game.loadUndo());
		// Undo takes back the second three-card turn: 24 - 6 + 3 = 21 cards in the stock.
		assertEquals(21, game.baseDeck._cards.size());
	}

	@Test
	public void settingsChangedElsewhereApplyOnReturn() {
		startKlondike();
		// Right-handed, the stock's origin is on the left.
		int right = game.baseDeck._originX;
		controller.pause();
		prefs().edit().putBoolean("klondikeleftHanded", true).commit();
		// The flags make the resume read the new preferences and lay the table out again.
		CardGameApplication.setModifiedState(64 | 1024 | 32);
		controller.resume();
		assertTrue(game.baseDeck._originX > right);
		// The stock's cards move with its new origin.
		assertEquals(game.baseDeck._originX, game.baseDeck._cards.get(0).getScreenPosition().x);
	}
}
