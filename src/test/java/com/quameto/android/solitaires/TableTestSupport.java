package com.quameto.android.solitaires;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Starts a game table as the host does and plays it by touches on its card plane, the way a
 * player's finger reaches the card views. Cards move without animation (newAnimationPref 0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public abstract class TableTestSupport {

	protected ActivityController<? extends CardGameActivity> controller;
	protected CardGameActivity game;

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the table as after an earlier game (no new-game dialog). */
	protected CardGameActivity start(Class<? extends CardGameActivity> cls) {
		prefs().edit().putString("GameState_0", "").commit();
		return startFirstTime(cls);
	}

	protected CardGameActivity startFirstTime(Class<? extends CardGameActivity> cls) {
		return startFirstTime(cls, null);
	}

	protected CardGameActivity startFirstTime(Class<? extends CardGameActivity> cls, Intent intent) {
		prefs().edit().putString("newAnimationPref", "0").commit();
		controller = Robolectric.buildActivity(cls, intent).setup().visible();
		game = controller.get();
		idle(50);
		return game;
	}

	@After
	public void closeTable() {
		if (controller != null && !game.isDestroyed()) controller.pause().stop().destroy();
	}

	/** Lets the looper run (layout passes, posted actions) for the given time. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.mainLayout.dispatchTouchEvent(event);
		event.recycle();
	}

	protected void tap(View view) {
		idle(20);
		float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 4f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(20);
	}

	protected void tap(SolitaireCardRef card) {
		tap(card._imageView);
	}

	protected void doubleTap(SolitaireCardRef card) {
		tap(card);
		tap(card);
	}

	/** Drags the card (and the cards on it) until it covers the deck's top card, and lets go. */
	protected void drag(SolitaireCardRef card, SolitaireDeckRef to) {
		idle(20);
		View view = card._imageView;
		float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 4f;
		Rect target = new Rect();
		to.getRect(target);
		float dx = target.left - view.getLeft(), dy = target.bottom - game.cardHeight - view.getTop();
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		idle(20);
	}

	protected SolitaireCardRef card(int suit, int value) {
		for (SolitaireCardRef c : game.allCards) {
			if (c._suit == suit && c._value == value) return c;
		}
		throw new AssertionError("no card " + suit + "/" + value);
	}

	/** Puts the card on top of the deck, face up or down, as the game's own state (not a move). */
	protected SolitaireCardRef put(SolitaireCardRef card, SolitaireDeckRef deck, boolean facedUp) {
		card.setFacedUp(facedUp, false);
		card._deckRef.moveCard(card, deck, false);
		for (SolitaireDeckRef d : game._allDecks) d.lineUpCards();
		return card;
	}

	/** Moves every card to the stock, face down. */
	protected void clearTable() {
		for (SolitaireDeckRef deck : game._allDecks) {
			while (deck != game.baseDeck && deck.getTopCard() != null) put(deck.getTopCard(), game.baseDeck, false);
		}
	}

	/** Opens the in-game menu by its button and taps the item with this caption. */
	protected void menu(String caption) {
		game.menuButton.performClick();
		idle(20);
		assertTrue(game.customMenu.isShowing());
		find(game.customMenu.mView, caption).performClick();
		idle(20);
	}

	protected static View find(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(20);
		}
	}
}
