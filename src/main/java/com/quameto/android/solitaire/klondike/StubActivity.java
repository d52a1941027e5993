/*
 * Runs a card game whose rules live in an ExternalGame class found by reflection. onCreate builds
 * the game's class name from this activity's local name, creates an instance, and passes the
 * activity to preInit. It does all this before the base setup runs. Each game hook overridden here
 * is then forwarded to that instance. The super-prefixed methods give the game a route back to the
 * base implementations that this class hides.
 */
package com.quameto.android.solitaire.klondike;

import android.os.Bundle;

import com.quameto.android.solitaires.CardGameActivity;
import com.quameto.android.solitaires.SolitaireCardRef;
import com.quameto.android.solitaires.SolitaireDeckRef;

import java.util.ArrayList;

public class StubActivity extends CardGameActivity {
	/**
	 * Every forwarding method dereferences this field, so each of them depends on the load in
	 * onCreate having succeeded.
	 */
	ExternalGame game;
	boolean _initialized;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// For a local class name "MainActivity", this gives "MainGame", and the class loaded
			// is the app package plus ".MainGame".
			String className = getLocalClassName().replace("Activity", "Game");
			String pkgActivName = getPackageName()+ "." + className;
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName(pkgActivName); 
			// The loaded class needs a no-argument constructor and must implement ExternalGame. If
			// any step fails, game stays null and _initialized stays false.
			game = (ExternalGame) cls.newInstance();
			game.preInit(this);
			_initialized = true;
		} catch (Exception e) {
		}
		
		// This call comes after the game is loaded and preInit has run, so any overridden hook
		// reached during base setup already has a game to forward to.
		super.onCreate(savedInstanceState);
	};
	
	@Override
	public boolean isGameFinished() {
		return game.isGameFinished();
	}

	public boolean checkForNoMoves() {
		return game.checkForNoMoves();
	}

	@Override
	public ArrayList<Integer> calculateAchievement(boolean isCheated, int undoCount,
			long points, int rounds, int moves, int seconds) {
		return game.calculateAchievement(isCheated, undoCount, points, rounds, moves, seconds);
	}

	@Override
	public boolean dropCards(SolitaireCardRef card) {
		return game.dropCards(card);
	}

	@Override
	public void onCardClick(SolitaireCardRef card) {
		game.onCardClick(card);
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		game.onCardDoubleClick(card);
	}
	
	@Override
	public void autoHomeMove() {
		game.autoHomeMove();
	}

	@Override
	public void autoHomeMove(boolean repeatAutoHomeMove) {
		game.autoHomeMove(repeatAutoHomeMove);
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deckRef) {
		game.onBaseClick(deckRef);
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		return game.tryCardToHome(card);
	}
	
	@Override
	public boolean loadUndo() {
		return game.loadUndo();
	}
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card) {
		return game.isCardAcceptable(deck, card);
	}
	
	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef cardFrom) {
		return game.onGetBottomCard(cardFrom);
	}
	
	@Override
	public void onEmptyBaseClick() {
		game.onEmptyBaseClick();
	}
	
	@Override
	public int onGetDropIndex(SolitaireDeckRef dropDeck, SolitaireDeckRef srcDeck, int startIndex) {
		return game.onGetDropIndex(dropDeck, srcDeck, startIndex);
	}
	
	@Override
	public void onCreateDecks() {
		game.onCreateDecks();
	}
	
	@Override
	public void onCreateAllCards() {
		game.onCreateAllCards();
	}
	
	@Override
	public void onDealCards() {
		game.onDealCards();
	}
	
	
	
	//stub super override
	public boolean superLoadUndo() {
		// If the game called loadUndo, dropCards or autoHomeMove on the activity, the call would
		// be forwarded straight back to the game. These methods let it reach the base
		// CardGameActivity behaviour instead.
		return super.loadUndo();
	};
	public boolean superDropCards(SolitaireCardRef slotRef) {
		return super.dropCards(slotRef);
	};
	public void superAutoHomeMove(boolean repeatAutoHomeMove) {
		super.autoHomeMove(repeatAutoHomeMove);
	}
}
