/*
 * Abstract base for pluggable game rules. StubActivity forwards its card, deck and dealing hooks
 * to the abstract methods, and subclasses call the protected super* helpers to fall back to the
 * activity's built-in behaviour.
 */
package com.quameto.android.solitaire.klondike;

import com.quameto.android.solitaires.D;
import com.quameto.android.solitaires.SolitaireCardRef;
import com.quameto.android.solitaires.SolitaireDeckRef;

import java.util.ArrayList;

/**
 * Rules of a game that StubActivity loads by name: it forwards its hooks here, and the rules reach
 * the table through activity and the table's own behaviour through the super* calls.
 */
public abstract class ExternalGame {
	public StubActivity activity;
	/** Game flags; all are static. */
	protected D gameSettings;

	/**
	 * Only delegates to init here, so a subclass can override either step.
	 */
	public void preInit(StubActivity stubActivity) {
		init(stubActivity);
	}

	public void init(StubActivity stubActivity) {
		// Must run before any super* helper, since each of them goes through activity.
		activity = stubActivity;
	}

	public abstract boolean isGameFinished();
	public abstract boolean checkForNoMoves();
	public abstract ArrayList<Integer> calculateAchievement(boolean isCheated, int undoCount, long points, int rounds, int moves, int seconds);
	public abstract boolean dropCards(SolitaireCardRef card);
	public abstract void onCardClick(SolitaireCardRef card);
	public abstract void onCardDoubleClick(SolitaireCardRef card);
	public abstract void autoHomeMove();
	public abstract void autoHomeMove(boolean repeatAutoHomeMove);
	public abstract void onBaseClick(SolitaireDeckRef base);
	public abstract int tryCardToHome(SolitaireCardRef card);
	public abstract boolean loadUndo();
	public abstract boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card);
	public abstract SolitaireCardRef onGetBottomCard(SolitaireCardRef card);
	public abstract void onEmptyBaseClick();
	public abstract int onGetDropIndex(SolitaireDeckRef dropDeck, SolitaireDeckRef srcDeck, int startIndex);
	public abstract void onCreateDecks();
	public abstract void onCreateAllCards();
	public abstract void onDealCards();

	/**
	 * Each super* helper runs the activity's default handling of its hook, e.g. from an override
	 * that only adds rules around that default.
	 */
	protected boolean superLoadUndo() {
		return activity.superLoadUndo();
	}

	protected boolean superDropCards(SolitaireCardRef card) {
		return activity.superDropCards(card);
	}

	protected void superAutoHomeMove(boolean repeatAutoHomeMove) {
		activity.superAutoHomeMove(repeatAutoHomeMove);
	}
}
