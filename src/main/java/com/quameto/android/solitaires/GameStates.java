package com.quameto.android.solitaires;

import com.adwhirl.util.AdWhirlUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the game being played: its deal parameters and one MoveParameters per committed move,
 * the first being the state right after the deal. It is kept in the preferences under
 * "GameState_" keys, one saved game per mode (0 is normal play), and the Vegas bank beside them.
 */
public class GameStates {
	/** State of normal play, set by the game when it deals or restores. */
	static GameStates normalState;
	/** Score of the current game, and the Vegas bank including it. */
	static int _score;
	static int _bankValueNew;

	transient boolean _isScoringOn;
	private transient int currentMode;

	long seed;
	int dealBy;
	boolean isVegas;
	boolean pyramidSimple;
	long gameTime;
	boolean gameFinished;
	private ArrayList<MoveParameters> moves = new ArrayList<>();

	/** One committed move: its atomic moves and the score, bank and redeals after it. */
	static class MoveParameters {
		int _score;
		int _bankValueNew;
		int _rotations;
		ArrayList<SolitaireAtomicMove> _atomicMoves;

		MoveParameters(int score, int bank, int rotations, List<SolitaireAtomicMove> atomicMoves) {
			_score = score;
			_bankValueNew = bank;
			_rotations = rotations;
			_atomicMoves = new ArrayList<>(atomicMoves);
		}
	}

	public GameStates(InitialGameState p) {
		seed = p.seed;
		dealBy = p.dealBy;
		isVegas = p.isVegas;
		pyramidSimple = p.pyramidSimple;
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		_isScoringOn = prefs.getBoolean("klondikescoringOn", true);
		currentMode = prefs.getInt("GameState_mode", 0);
	}

	public int getDealBy() {
		return dealBy;
	}

	boolean getPyramidSimple() {
		return pyramidSimple;
	}

	int getCurrentMode() {
		return currentMode;
	}

	/** Saves the state of the current mode first when asked, then takes the other mode's. */
	void switchMode(int mode, boolean saveCurrent) {
		if (saveCurrent) saveState();
		currentMode = mode;
		CardGameApplication.getAppPrefsEditor().putInt("GameState_mode", mode).apply();
		loadMoves();
	}

	/** Takes the saved game of the current mode, if there is one. */
	void loadMoves() {
		String json = CardGameApplication.getAppPrefs().getString("GameState_" + currentMode, "");
		if (json.isEmpty()) return;
		try {
			GameStates saved = new Gson().fromJson(json, GameStates.class);
			seed = saved.seed;
			dealBy = saved.dealBy;
			isVegas = saved.isVegas;
			pyramidSimple = saved.pyramidSimple;
			gameTime = saved.gameTime;
			gameFinished = saved.gameFinished;
			moves = saved.moves != null ? saved.moves : new ArrayList<>();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("unreadable saved game", t);
		}
	}

	void writeMoves() {
		CardGameApplication.getAppPrefsEditor().putString("GameState_" + currentMode, new Gson().toJson(this)).apply();
	}

	ArrayList<MoveParameters> getCurrentMovesList() {
		return moves;
	}

	void storeCurrentBank(int bank) {
		CardGameApplication.getAppPrefsEditor().putInt("GameState_bank", bank).apply();
	}

	static int loadCurrentBank() {
		return CardGameApplication.getAppPrefs().getInt("GameState_bank", 0);
	}

	void saveState() {
		writeMoves();
		if (isVegas) storeCurrentBank(_bankValueNew);
	}

	/** Starts the list with the state right after the deal. */
	void startGame(int score, int bank) {
		moves.clear();
		moves.add(new MoveParameters(score, bank, 0, new ArrayList<>()));
		gameTime = 0;
		gameFinished = false;
	}

	void commitMove(List<SolitaireAtomicMove> atomicMoves, int score, int bank, int rotations) {
		moves.add(new MoveParameters(score, bank, rotations, atomicMoves));
	}

	/** Removes and returns the last committed move, or null when only the deal is left. */
	MoveParameters removeLastMove() {
		return moves.size() > 1 ? moves.remove(moves.size() - 1) : null;
	}

	MoveParameters getCurrentMove() {
		return moves.isEmpty() ? null : moves.get(moves.size() - 1);
	}

	int getMovesCount() {
		return Math.max(0, moves.size() - 1);
	}
}
