/*
 * Shows the player's stored best scores and played/won totals for the current solitaire variant,
 * and lets the player reset them. initTable reads score preferences into _scoresVector as {score
 * text, options label} pairs, then builds rows into the _content TableLayout using column layout
 * params taken from the inflated template views, so onViewCreated must capture those params before
 * the first initTable call. The reset and bank dialogs clear preference keys and saved game data,
 * then rebuild the table by nulling the vector, removing all rows and calling initTable again.
 * Whether a dialog was showing is saved as instance-state flags and the dialog is shown again in
 * onViewCreated.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayList;
import java.util.Vector;

public class HighScoreTableFragment extends Fragment {

	/**
	 * Layout params read once from the template cells tableName, tableScore and tableOptions, then
	 * shared by every row that initTable builds.
	 */
	private TableLayout _content;
	private ViewGroup.LayoutParams _col1Layout;
	private ViewGroup.LayoutParams _col2Layout;
	private ViewGroup.LayoutParams _col3Layout;

	private CardGameApplication.SolitairePreferences _prefs;
	/**
	 * Holds {score text, options label} pairs in the order they were added. It is set to null
	 * between a reset and the rebuild, and initTable always allocates a fresh one.
	 */
	private Vector<String[]> _scoresVector;

	private final View.OnClickListener onClickListener = v -> onButton();
	private final View.OnClickListener clearListener = v -> onButtonClear();

	/**
	 * The preference key is gameKey + param1Key + param2Key, for example
	 * "klondikeHiScoreVegasBy3Timed". Integer.MIN_VALUE marks a missing score, so that variant
	 * adds no row. Vegas keys show a dollar prefix, so a stored 120 is shown as "$120".
	 */
	private void addScoresToVector(String gameKey, String param1Key, String param1Val, String param2Key, String param2Val) {
		int score = _prefs.getInt(gameKey + param1Key + param2Key, Integer.MIN_VALUE);
		if (score != Integer.MIN_VALUE) {
			if (param1Key.contains("Vegas")) {
				_scoresVector.add(new String[]{'$' +  Integer.toString(score), param1Val + param2Val });
			} else {
				_scoresVector.add(new String[]{Integer.toString(score), param1Val + param2Val });
			}
		}
	}

	/**
	 * Adds the timed variant before the untimed one, so for each option the timed row is listed
	 * first.
	 */
	private void addScoresToVector(String gameKey, String param1Key, String param1Val) {
		addScoresToVector(gameKey, param1Key, param1Val, "Timed", "("+ getString(R.string.timed)+")");
		addScoresToVector(gameKey, param1Key, param1Val, "", "");
	}

	/**
	 * Every branch reads keys under the "klondike" prefix, and only the klondike branch adds Vegas
	 * keys. The final branch covers just the deal-by-1 standard and simple keys. Rows appear in
	 * loop order, deal-by 1 to 4.
	 */
	private void getScoresForGame() {
		if(D.klondikeGame) {
			for(int i = 1; i<= 4; i++) {
				addScoresToVector("klondike", "HiScoreStandardBy"+i, getString(R.string.dealby)+" "+i);
				addScoresToVector("klondike", "HiScoreVegasBy"+i, getString(R.string.vegas)+" "+getString(R.string.dealby)+" "+i);
			}
		} else if(D.spideretteGame) {
			for(int i = 1; i<= 4; i++) {
				addScoresToVector("klondike", "HiScoreStandardBy"+i, "Suits: "+i);
			}
		} else if (D.gladiatorGame) {
			for(int i = 1; i<= 4; i++) {
				addScoresToVector("klondike", "HiScoreStandardBy"+i, getString(R.string.dealby)+" "+i);
			}
		} else {
			addScoresToVector("klondike", "HiScoreStandardBy"+ 1, "");
			addScoresToVector("klondike", "HiScoreSimpleBy"+ 1, getString(R.string.simple));
		}
	}

	/**
	 * Column 0 uses the dark-theme primary text colour at 16dip, column 2 uses colorPrimary at
	 * 18dip, and any other value, in practice 1, uses colorAccent at 12dip.
	 */
	private TextView createColumnText(String text, int nColumn) {
		AppCompatTextView tvColumn = new AppCompatTextView(getActivity());
		tvColumn.setText(text);
		if (nColumn == 0)
			tvColumn.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.primary_text_dark));
		else if(nColumn == 2)
			tvColumn.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
		else
			tvColumn.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
		tvColumn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  nColumn == 0 ? 16F : (nColumn == 1 ? 12F : 18F));
		return tvColumn;
	}

	/**
	 * nRowType 2 is the header and gets bottom padding. Type 1 is the button row: its two buttons
	 * come before any column cells and it gets padding above and below. Type 0 rows are plain, and
	 * their score cell is bold.
	 */
	private void createTableRow(final int nRowType, TextView columnName, TextView columnScore, TextView columnOptions, String gameKey) {
        final TableRow tr = new TableRow(getActivity());

		if (nRowType == 1) {
			CardAppConfig.FeaturesConfig fcfg = CardGameApplication.getAppConfig().getFeaturesConfig();
			Button btViewHighScores = new AppCompatButton(getActivity());
			btViewHighScores.setText(R.string.globalScores);
			btViewHighScores.setTag(gameKey);
			// The global scores button is enabled only when signed in, and is hidden entirely
			// unless the features config enables it.
			btViewHighScores.setEnabled(CardGameApplication.isSignedIn);
			btViewHighScores.setVisibility(fcfg.gPlusEnabled ? View.VISIBLE : View.GONE);
			btViewHighScores.setOnClickListener(onClickListener);

			tr.addView(btViewHighScores);

			Button btReset = new AppCompatButton(getActivity());
			btReset.setText(R.string.pref_ResetSt);
			btReset.setTag(gameKey);
			btReset.setOnClickListener(clearListener);
			tr.addView(btReset);
		}
		if (columnName != null) {
			tr.addView(columnName, this._col1Layout);
		}

		if (columnScore != null) {
			// Right padding of 60 raw pixels, not dip, keeps right-aligned scores clear of the
			// options column.
			columnScore.setPadding(0, 0, 60, 0);
			columnScore.setGravity(Gravity.END);
			if (nRowType == 0) {
				columnScore.setTypeface(Typeface.DEFAULT_BOLD);
			}
			tr.addView(columnScore, this._col2Layout);
		}

		if (columnOptions != null) {
			tr.addView(columnOptions, this._col3Layout);
		}
        tr.setMinimumHeight(30);

        // Converts 16dip to pixels for the current screen. At density 2.0 this gives 32px.
        int pixelVert = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, getResources().getDisplayMetrics());
		if (nRowType == 2) {
			tr.setPadding(0, 0, 0, pixelVert);
		} else if (nRowType == 1) {
			tr.setPadding(0, pixelVert, 0, pixelVert);
		}

		_content.addView(tr);
	}

	/**
	 * Returns without doing anything if the app flag says not signed in or there is no last
	 * signed-in account. Otherwise it asynchronously fetches the leaderboard list intent and
	 * starts it with request code 5001. Only a success listener is attached.
	 */
	private void onButton() {
		if (!CardGameApplication.isSignedIn) {
			return;
		}
		Context context = CardGameApplication.getAppContext();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (account == null) {
			return;
		}
		Games.getLeaderboardsClient(context, account).getAllLeaderboardsIntent()
				.addOnSuccessListener(intent -> startActivityForResult(intent, 5001));
	}

    private void onButtonClear() {
        // The dialog is kept in a field so onSaveInstanceState can tell whether it is still
        // showing.
        clearDialog = showClearDialog();
	}

	/**
	 * Removes a score key together with its "Timed" twin, mirroring the pair that
	 * addScoresToVector reads.
	 */
	private void removeTimedAndNotTimed(SharedPreferences.Editor prefsEdit, String gameKey) {
		prefsEdit.remove(gameKey)
				.remove(gameKey + "Timed");
	}

	private SaveGame saveGame = null;
	/**
	 * Resets standard and simple scores for deal-by 1 to 4, plus the played and won counters.
	 * Vegas scores are left to clearBankValue. For klondike, the bank dialog is shown first, but
	 * its buttons act only after this method returns. The SaveGame snapshot is then reloaded
	 * asynchronously and written back, after which the fragment's back stack entry is popped. Any
	 * Throwable from that step is reported rather than thrown.
	 */
	private void clearStats() {
		saveGame = SaveGame.getInstance();
		saveGame.init();

		if (D.klondikeGame)
			bankClearDialog = showClearBankDialog();

		SharedPreferences.Editor prefsEdit = CardGameApplication.getAppPrefsEditor();
		for(int type = 1; type <= 4; type++) {
			removeTimedAndNotTimed(prefsEdit, "klondike" + "HiScoreStandardBy" + type);
			removeTimedAndNotTimed(prefsEdit, "klondike" + "HiScoreSimpleBy" + type);
			prefsEdit.remove("klondikePlayed")
					.remove("klondikeWon")
			;
		}
		prefsEdit.apply();

		saveGame.loadFromSnapshotAsyncThen(() -> {
			saveGame.writeSnapshot(true);
			try {
				getActivity().getFragmentManager().popBackStack();
			} catch (Throwable tc) {
				AdWhirlUtil.NonFatalError.collectReport(tc);
			}
		});
	}

	/**
	 * Removes the Vegas score keys, then rewrites the bank in mode 0 and restores the previous
	 * mode on both exit paths. With no saved moves the bank becomes -52. Otherwise each move's
	 * bank is set to its own score, and the static bank ends at the last move's score, with 208
	 * mapped to 0. For example, scores -52 then 10 leave the bank at 10. The 208 mapping changes
	 * only the static bank, not the value stored on each move.
	 */
	private void clearBankValue() {
		InitialGameState initp = new InitialGameState();
		initp.loadParams();

		GameStates gstates = new GameStates(initp);

		SharedPreferences.Editor prefsEdit = CardGameApplication.getAppPrefsEditor();
		for (int type = 1; type <= 4; type++) {
			removeTimedAndNotTimed(prefsEdit, "klondike" + "HiScoreVegasBy" + type);
		}
		prefsEdit.apply();
		
		int cm = gstates.getCurrentMode();
		gstates.switchMode(0, false);
		
		if (!initp.isVegas) {
			gstates.switchMode(cm, false);
			return;
		}
    	gstates.loadMoves();
        ArrayList<GameStates.MoveParameters> moves = gstates.getCurrentMovesList();
        if (moves == null || moves.isEmpty()) {
        	GameStates._bankValueNew = -52;
        } else {
            for (GameStates.MoveParameters moveParams : moves) {
            	moveParams._bankValueNew = moveParams._score;
            	GameStates._bankValueNew = moveParams._score;
            	if (GameStates._bankValueNew == 208)
            		GameStates._bankValueNew = 0;
            }
            gstates.writeMoves();
        }
        
        gstates.storeCurrentBank(GameStates._bankValueNew);
        gstates.saveState();
		gstates.switchMode(cm, false);
	}

	/**
	 * Does nothing unless signed in. It creates and initialises SaveGame here if clearStats has
	 * not already done so.
	 */
	private void clearSnapshot() {
		if (!CardGameApplication.isSignedIn) {
			return;
		}
		if (saveGame == null) {
			saveGame = SaveGame.getInstance();
			saveGame.init();
		}
		saveGame.writeSnapshot(true);
	}

	/**
	 * Both answers write the snapshot when signed in. Only "yes" also resets the bank and rebuilds
	 * the table so the cleared Vegas rows disappear.
	 */
	private Dialog showClearBankDialog() {
		AlertDialog.Builder builder = new MyAlertDialogBuilder(getActivity(), null);
		builder.setMessage(R.string.clearBank);
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			clearSnapshot();

			clearBankValue();
			_scoresVector = null;
			_content.removeAllViews();
			initTable();
		});
		builder.setNegativeButton(R.string.no, (dialog, which) -> {
			clearSnapshot();
		});
		builder.create();

		return builder.show();
	}
	/**
	 * Both dialogs are held so onSaveInstanceState can record and dismiss them if they are
	 * showing.
	 */
	private Dialog clearDialog;
	private Dialog bankClearDialog;

	private Dialog showClearDialog() {
		AlertDialog.Builder builder = new MyAlertDialogBuilder(getActivity(), null);
		builder.setMessage(getString(R.string.pref_ResetStConfirm));
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			clearStats();
			_scoresVector = null;
			_content.removeAllViews();
			initTable();
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create();
		return builder.show();
	}
    @Override
    public void onPause() {
        super.onPause();
        
        // Applies a fade transition each time the fragment pauses.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hiscoretable, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		_prefs = CardGameApplication.getAppPrefs();

		// Hide the toolbar layout
		androidx.appcompat.widget.Toolbar toolbar = view.findViewById(R.id.solitaireToolbar);
		if (toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The gradient radius is 0.75 of the smaller screen side, so it does not change with
		// rotation. A 1080x1920 screen gives 810px.
		float grad = Math.min(metrics.widthPixels, metrics.heightPixels);
		// The cast requires scores_back_light to inflate as a GradientDrawable.
		GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.scores_back_light);
		if (gradientDrawable != null) {
			gradientDrawable.setGradientRadius(grad * 0.75f);
			view.findViewById(R.id.highscoresLayout).setBackgroundDrawable(gradientDrawable);
		}

		this._col1Layout = view.findViewById(R.id.tableName).getLayoutParams();
		this._col2Layout = view.findViewById(R.id.tableScore).getLayoutParams();
		this._col3Layout = view.findViewById(R.id.tableOptions).getLayoutParams();
		this._content = view.findViewById(R.id.tableContent);

		initTable();

		// Shows a dialog again only if its flag was saved. If no dialog instance is held, a new
		// one is built.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("clear_dialog_showing", false)) {
				if (clearDialog != null)
					clearDialog.show();
				else
					clearDialog = showClearDialog();
			}
			if (savedInstanceState.getBoolean("bank_dialog_showing", false)) {
				if (bankClearDialog != null)
					bankClearDialog.show();
				else
					bankClearDialog = showClearBankDialog();
			}
		}
	}

	/**
	 * The game name comes from the activity's label and stays null if the lookup throws. The
	 * played counter is stored one higher than the games played, and a missing value defaults to
	 * 1, giving 0. Played is then raised to at least won. For example, stored played 11 and won 4
	 * gives 10 played and 40% with integer division.
	 */
	private void initTable() {
		_scoresVector = new Vector<String[]>();
		String gameName = null;
        try {
			gameName = (String) getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), 0).applicationInfo.loadLabel(getActivity().getPackageManager());
        } catch (Throwable tc) {
			AdWhirlUtil.NonFatalError.collectReport(tc);
        }

		boolean bEmptyTable = false;
		getScoresForGame();

        int nGamesWon = _prefs.getInt("klondikeWon", 0);
        int nGamesPlayed = _prefs.getInt("klondikePlayed", 1) - 1;

        if (nGamesPlayed < nGamesWon) {
            nGamesPlayed = nGamesWon;
        }
        int winPercent = (nGamesPlayed > 0) ? (nGamesWon * 100) / nGamesPlayed : 0;
        String playedWin = String.format(getString(R.string.playedwon), nGamesPlayed, nGamesWon, winPercent);

        int nMultiGamesWon = _prefs.getInt("klondikemultiWin", 0);
        if (nMultiGamesWon > 0) {
            playedWin += String.format(getString(R.string.multiPlayedWons), nMultiGamesWon);
        }

        int nGames = _scoresVector.size();
		createTableRow(2, createColumnText(getString(R.string.game), 2), createColumnText(getString(R.string.score), 2), createColumnText(getString(R.string.options), 2), null);
		// With no scores and nothing played, the table keeps only its header, a "no records" toast
		// appears, and no button row is added.
		if (nGames == 0) {
			if (nGamesPlayed > 0) {
	            createTableRow(0, createColumnText(gameName, 0), null, null, null);
				createTableRow(0, createColumnText(playedWin, 1), null, null, null);
			} else {
				bEmptyTable = true;
			}
		} else {
            createTableRow(0, createColumnText(gameName, 0), null,  null, null);
            for (int i = 0; i < nGames; i++) {
                String[] gamesTypeArray = _scoresVector.get(i);
                // The first score row carries the played/won summary in its name cell. Later rows
                // leave that cell blank.
                createTableRow(0, i == 0 ? createColumnText(playedWin, 1) : createColumnText("", 1), createColumnText(gamesTypeArray[0], 0), createColumnText(gamesTypeArray[1], 0), null);
            }
			createTableRow(0, createColumnText("", 1), null, null, null);
			// Emptied after rendering, so the vector holds no rows between rebuilds.
			_scoresVector.clear();
		}
		if(bEmptyTable) {
            Toast.makeText(getActivity(), R.string.norecords,
	                Toast.LENGTH_LONG).show();
		} else {
			// The button row is tagged "klondike" as its game key, followed by a blank spacer row.
			createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), "klondike");
			createTableRow(0, createColumnText("", 1), null, null, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (clearDialog != null && clearDialog.isShowing()) {
			outState.putBoolean("clear_dialog_showing", true);
			clearDialog.dismiss();
		}
		if (bankClearDialog != null && bankClearDialog.isShowing()) {
			outState.putBoolean("bank_dialog_showing", true);
			bankClearDialog.dismiss();
		}
	}
}
