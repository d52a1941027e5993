/*
 * Shows a game's statistics table built from SharedPreferences, with buttons to open the Play
 * Games leaderboards and to reset the stored stats. onCreate reads the screen height, takes column
 * layout params from the layout's header views and opens the preferences, then starts sign-in if a
 * saved "signedIn" flag is true. The sign-in callbacks set mSignedIn and rebuild the table through
 * initTable, which fills _scoresVector via getScoresForGame and addScoresToVector and then emits
 * rows with createTableRow and createColumnText. The reset button stores its tagged prefix in
 * _prefix and shows a confirmation dialog whose OK path calls clearStats and rebuilds the table.
 */
package com.quameto.android.solitaire.klondike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.Vector;

/**
 * Activity to show high score for the game
 * 
 *
 */
public class HighScoreTable extends BaseGameActivity{
	/**
	 * Dialog id passed to showDialog and removeDialog; onCreateDialog ignores the id and always
	 * builds the reset confirmation.
	 */
	final private int CLEAR_STATE_DIALOG = 1;

	Context ctx;

	/**
	 * Replaced in onCreate by the display's pixel height; createTableRow sizes buttons from it:
	 * 320 or less gives 100x50, 800 or more gives 100x80, anything between uses default sizing.
	 */
	private int SCREEN_HEIGHT = 320;

	AlertDialog.Builder ad;
	/**
	 * Prefix of the game being reset, set from the reset button's tag in onButtonClear and read by
	 * clearStats; initTable declares a local of the same name instead.
	 */
	private String _prefix;
	
	/**
	 * Copied from the header views in the layout so created cells line up with the header columns.
	 */
	ViewGroup.LayoutParams _col1Layout;
	ViewGroup.LayoutParams _col2Layout;
	ViewGroup.LayoutParams _col3Layout;
	
	TableLayout _content;
	
	SharedPreferences _prefs;

	/**
	 * Each entry is {score text, label}; refilled on every initTable call.
	 */
	Vector<String[]> _scoresVector;
	
	Spinner gameModeSpinner;
	
	private boolean clearEnabled;
	

	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
	
    boolean mSignedIn=false;

    /** Create score table */
	private void initTable(){
		// Clearing first lets initTable run again after each sign-in result or reset without
		// duplicating rows.
		_content.removeAllViews();
		_scoresVector=new Vector<String[]>();
		int totalScores=0;
		Boolean noRecords=true;
		clearEnabled=getIntent().getBooleanExtra("CGARun", false);//enable clear button only when started from the card game activity

		String hiScoreMetod=null;
		String text=null;
		ComponentName cn;
		// Every statistics key is this prefix plus a suffix such as "Won" or "HiScoreStandardBy1".
		String _prefix = getIntent().getStringExtra("PREFIX");
		try {
			cn = getComponentName();
			// The activity's meta-data value selects which score keys getScoresForGame reads; on a
			// failed lookup it stays null.
			hiScoreMetod= getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA)
					.metaData.getString("HiScoreMetod");
			// The application label becomes the title row of the table.
			text = (String) getPackageManager().getActivityInfo(cn, 0).applicationInfo.loadLabel(getPackageManager());
			
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		getScoresForGame(_prefix, hiScoreMetod);
		
		int won = _prefs.getInt(_prefix + "Won", 0);
		int played = _prefs.getInt(_prefix + "Played", 0);
		// Win percentage uses integer division: 3 won of 7 played gives 100*3/7 = 42; with nothing
		// played it shows 0 instead of dividing by zero.
		String winPlayedString=String.format(getString(R.string.playedwon),
												played, 
												won,
												(played>0)?(100*won/played):0);
		
		// The multi-win note is appended only when its count is positive.
		int multiWon = _prefs.getInt(_prefix + "multiWin", 0);
		if(multiWon>0)
		{
			winPlayedString+=String.format(getString(R.string.multiPlayedWons),multiWon);
		}
		
		totalScores=_scoresVector.size();
		
		createTableRow(2, createColumnText(getString(R.string.game),2), createColumnText(getString(R.string.score),2), createColumnText(getString(R.string.options),2), null);
		// With no saved scores but some games played, the table shows the title, the played/won
		// line and the button row.
		if (totalScores == 0&&played>0) {
			createTableRow(0, createColumnText(text,0), null, null, null);
			createTableRow(0, createColumnText(winPlayedString,1), null, null, null);
			// Mode 1 rows carry the two buttons, tagged with the prefix, followed by two empty
			// cells.
			createTableRow(1, null, createColumnText("",1), createColumnText("",1),_prefix);
			createTableRow(0, createColumnText("",1), null, null, null);
			noRecords = false;
		}
		else {
			noRecords = false;
			createTableRow(0, createColumnText(text, 0), null, null, null);
			// The played/won summary fills only the first score row's first column; later rows
			// leave it blank.
			for (int i = 0; i < totalScores; i++) 
			{
				String[] scInfo = _scoresVector.get(i);
				createTableRow(0,(i==0)?createColumnText(winPlayedString,1):createColumnText("",1),	createColumnText(scInfo[0],0), createColumnText(scInfo[1],0), null);
			}
			createTableRow(0, createColumnText("", 1), null, null, null);
			createTableRow(1, null, createColumnText("",1), createColumnText("",1),_prefix);
		}
		
		if (totalScores > 0) 
		{
			noRecords = false;
			createTableRow(0, createColumnText("", 1), null, null, null);
			_scoresVector.clear();
		}
		
		if (noRecords)
		{
			Toast toast = Toast.makeText(this, R.string.norecords,Toast.LENGTH_LONG); 
			toast.show();
		}
	}
	
	/** Add timed and untimed scores to the vector */
	void addScoresToVector(String prefix, String key, String name)
	{
		// Timed variant is read first: "HiScoreStandardBy1" reads prefix+"HiScoreStandardBy1Timed"
		// labelled with the timed string in parentheses, then prefix+"HiScoreStandardBy1" with no
		// extra label.
		addScoresToVector(prefix, key, name,"Timed","("+getString(R.string.timed)+")");
		addScoresToVector(prefix, key, name,"","");	
	}
	
	void addScoresToVector(String prefix, String key, String name, String suffix, String nameSuffix)
	{
		// Integer.MIN_VALUE as default marks a missing key, so stored scores of 0 or below are
		// still listed.
		int score = _prefs.getInt(prefix + key + suffix, Integer.MIN_VALUE);
		if(score != Integer.MIN_VALUE)
		{
			// Keys containing "Vegas" are shown as money, so 52 becomes "$52".
			if(key.contains("Vegas"))
				_scoresVector.add(new String[] { "$"+Integer.toString(score), name+nameSuffix });
			else
				_scoresVector.add(new String[] { Integer.toString(score), name+nameSuffix });
		}
	}
	/**clear statistics*/
	public void clearStats(){
		SharedPreferences.Editor editor = _prefs.edit();
		
		// For klondike a second dialog asks about the Vegas bank; showing it does not wait for an
		// answer, so the removals below are committed first.
		if(_prefix.equals("klondike")){
	 		new AlertDialog.Builder(ctx)
			.setIcon(R.drawable.icon)
			.setMessage(ctx.getString(R.string.clearBank))
			.setPositiveButton(ctx.getString(R.string.yes),
			new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
	    			// Vegas scores for draws 1 to 4, timed and untimed, are set to 0 only where
	    			// the key exists, rather than removed.
	    			for(int i = 1; i <= 4; ++i)
	    			{
	    				if(_prefs.contains(String.format(_prefix + "HiScoreVegasBy%d", i)))
	    					editor.putInt(String.format(_prefix + "HiScoreVegasBy%d", i), 0);
	    				if(_prefs.contains(String.format(_prefix + "HiScoreVegasBy%dTimed", i)))
	    					editor.putInt(String.format(_prefix + "HiScoreVegasBy%dTimed", i), 0);
	    			}
	    			editor.commit();

	    			CardGameActivity.CLEAR_BANK = true;

	    			_scoresVector=null;
	    			_content.removeAllViews();
	    			initTable();
	    		}
	    	}
			)
			.setNegativeButton(ctx.getString(R.string.no), null)
			.create()
			.show();
		}
		
		// Removes standard and simple scores for draw counts 1 to 4 plus the played and won
		// counters; Vegas keys are left to the dialog above.
		for(int i=1;i<=4;i++){ 
			editor.remove(String.format(_prefix + "HiScoreStandardBy%dTimed", i));
			editor.remove(String.format(_prefix + "HiScoreStandardBy%d", i));
			
			editor.remove(String.format(_prefix + "HiScoreSimpleBy%dTimed", i));
			editor.remove(String.format(_prefix + "HiScoreSimpleBy%d", i));

			editor.remove(String.format(_prefix + "Played"));
			editor.remove(String.format(_prefix + "Won"));
		}
		
		editor.commit();
	}
	
	/**create column for table row*/
	TextView createColumnText (String text, int mode){
		TextView tv=new TextView(this);
		tv.setText(text);
		// Mode 0 is white size 16, mode 1 yellow size 12, any other mode light green size 20.
		tv.setTextColor(mode==0?Color.WHITE:mode==1?Color.YELLOW:0xffa5ffa5);
		
		tv.setTextSize(mode==0?16:mode==1?12:20);
    	return tv;
	}
	/**create table row*/
	void createTableRow(final int mode,TextView t1, TextView t2, TextView t3, String prefix){
		TableRow tr=new TableRow(this);

		if(mode==1){
			Button globalScoresButton=new Button (this);
			globalScoresButton.setText(getString(R.string.globalScores));
			globalScoresButton.setTextSize(10);
			// The tag carries the game prefix, read back by onButtonClear when the reset button is
			// pressed.
			globalScoresButton.setTag(prefix);
			globalScoresButton.setPadding(0, 0, 0, 0);
			globalScoresButton.setGravity(Gravity.CENTER);
			globalScoresButton.setMaxLines(1);
			globalScoresButton.setIncludeFontPadding(false);
			// Rows are rebuilt in the sign-in callbacks, so this enabled state follows the latest
			// sign-in result.
			globalScoresButton.setEnabled(mSignedIn);
			globalScoresButton.setOnClickListener(Blist);

			tr.setPadding(0, 0, 60, 0);
			if(SCREEN_HEIGHT<=320)
		    	tr.addView(globalScoresButton,100,50);
		    else if(SCREEN_HEIGHT>=800)
		    	tr.addView(globalScoresButton,100,80);
		    else
		    	tr.addView(globalScoresButton);


			Button resetButton=new Button (this);
			resetButton.setText(getString(R.string.pref_ResetSt));
			resetButton.setTextSize(10);
			resetButton.setTag(prefix);
			resetButton.setPadding(0, 0, 0, 0);
			resetButton.setGravity(Gravity.CENTER);
			resetButton.setMaxLines(1);
			resetButton.setIncludeFontPadding(false);
			// Enabled only when the launching intent set "CGARun".
			resetButton.setEnabled(clearEnabled);
			resetButton.setOnClickListener(BClear);

			tr.setPadding(0, 0, 60, 0);
			if(SCREEN_HEIGHT<=320)
				tr.addView(resetButton,100,50);
			else if(SCREEN_HEIGHT>=800)
			    tr.addView(resetButton,100,80);
			else
			    tr.addView(resetButton);
		}
		
		if(t1!=null){
			tr.addView(t1,_col1Layout);
		}
		if(t2!=null){
			// Score column is right aligned so numbers line up.
			t2.setGravity(Gravity.RIGHT);
			if(mode==0){
				t2.setTypeface(Typeface.DEFAULT_BOLD);
			}
			tr.addView(t2,_col2Layout);
		}
		if(t3!=null){
			tr.addView(t3,_col3Layout);
		}
		
		tr.setMinimumHeight(30);
		_content.addView(tr);
	}
	
	/**Get value of scores from SharedPreferences*/
	void getScoresForGame(String prefix, String mode)
	{
		// "HiScoreCommon" reads only draw-1 standard and simple keys; Gladiator and Spiderette
		// read standard keys for 1 to 4; Klondike also reads Vegas keys; any other value leaves
		// the vector empty.
		if(mode.equals("HiScoreCommon"))
		{
			addScoresToVector(prefix, "HiScoreStandardBy1", "");
			addScoresToVector(prefix, "HiScoreSimpleBy1", String.format(""+getString(R.string.simple),""));
		}
		else if(mode.equals("HiScoreGladiator"))
		{
			for(int i = 1; i <= 4; ++i)
			{
				addScoresToVector(prefix, "HiScoreStandardBy" + Integer.toString(i), String.format(getString(R.string.dealby)+" %d ",i));
			}
		}
		else if(mode.equals("HiScoreKlondike"))
		{
			for(int i = 1; i <= 4; ++i)
			{
				addScoresToVector(prefix, "HiScoreStandardBy" + Integer.toString(i), String.format(getString(R.string.dealby)+" %d ",i));
				addScoresToVector(prefix, "HiScoreVegasBy" + Integer.toString(i), String.format(getString(R.string.vegas)+" "+getString(R.string.dealby)+" %d ",i));
			}
		}
		else if(mode.equals("HiScoreSpiderette"))
		{
			for(int i = 1; i <= 4; ++i)
			{
				// For Spiderette the number is labelled as a suit count rather than a deal count.
				addScoresToVector(prefix, "HiScoreStandardBy" + Integer.toString(i), String.format("Suits: %d ",i));
			}
		}
	}

    /**
     * Held as fields so every row's buttons share one listener instance.
     */
    View.OnClickListener Blist=new View.OnClickListener(){
        public void onClick(View v){
            onButton(v);
        }
    };
    
    View.OnClickListener BClear=new View.OnClickListener(){
        public void onClick(View v){
            onButtonClear(v);
        }
    };
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Client options are set before super.onCreate so the base game activity sees them when it
		// sets up its API client.
		setRequestedClients(3);
        enableDebugLog(false);
        mSignedIn=false;
		super.onCreate(savedInstanceState);

		ctx=this;
		
		setContentView(R.layout.hiscoretable);
		//Screen hight
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SCREEN_HEIGHT = dm.heightPixels;
		
		_col1Layout=findViewById(R.id.tableName).getLayoutParams();
		_col2Layout=findViewById(R.id.tableScore).getLayoutParams();
		_col3Layout=findViewById(R.id.tableOptions).getLayoutParams();
		
		_content=(TableLayout)findViewById(R.id.tableContent);
		
		_prefs= PreferenceManager.getDefaultSharedPreferences(this);
		// Sign-in is started here only when the saved flag says the user was signed in.
		boolean isSignedIn=_prefs.getBoolean("signedIn", false);
		if(isSignedIn){
			beginUserInitiatedSignIn();
		}
	}
	
	/**Confirmation dialog for clearing statistics*/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getTitle())
			.setMessage(getString(R.string.pref_ResetStConfirm))
			.setPositiveButton(getString(R.string.okBut),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						clearStats();
		    			_scoresVector=null;
		    			_content.removeAllViews();
		    			// removeDialog drops the cached dialog so the next showDialog builds a
		    			// fresh one.
		    			removeDialog(CLEAR_STATE_DIALOG);
		    			initTable();
					}
				}
			)
			.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						removeDialog(CLEAR_STATE_DIALOG);
					}
				}
			)
            .create();

	}
	
	void onButtonClear(View v){
		_prefix=(String)v.getTag();
		showDialog(CLEAR_STATE_DIALOG);
	}

    /** Open the leaderboards screen */
    void onButton(View v){
        // Does nothing while signed out.
        if(mSignedIn)
        {
        	Intent intent=Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
    		intent.addFlags(
    				Intent.FLAG_ACTIVITY_CLEAR_TOP 
    				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
    				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    				);
            startActivityForResult(intent,RC_UNUSED);
        }
    }

    
	/** Called when the activity is paused. */
	@Override
	public void onPause(){
		super.onPause();
		// The screen stays open while paused, so sign-in results can still arrive; the table is rebuilt on each sign-in result.
	}

	@Override
	public void onSignInFailed() {
		// Rebuilding the table here refreshes the buttons' enabled state.
		mSignedIn=false;
    	initTable();
	}

	@Override
	public void onSignInSucceeded() {
		mSignedIn=true;
		initTable();
	}

	public static int xmltype;
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Forwarded so the base activity can handle results of its own sign-in requests.
        super.onActivityResult(request, response, data);
    }
}
