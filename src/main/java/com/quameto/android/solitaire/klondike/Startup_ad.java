/*
 * Shows the start screen of a card game, connects it to game-services sign-in, and hands off to
 * the game activity. onCreate caches a scaled background, checks network permissions, loads
 * preferences and posts postInit, which retries until the root layout has a measured width and
 * then binds views, listeners, version text and the post-update checks. The "signedIn" preference
 * is the shared record of sign-in state: sign-in callbacks and the sign-out button write it, and
 * updateUi copies it into D.mSignedIn before the buttons read it. Achievement and leaderboard taps
 * made while signed out set a flag that onSignInSucceeded consumes once sign-in completes.
 * Starting a game shows a progress dialog, launches the class named in this activity's meta-data,
 * and finishes this screen.
 */
package com.quameto.android.solitaire.klondike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public class Startup_ad  extends BaseGameActivity
	implements OnInvitationReceivedListener{
	
	private Context ctx;
	private CardsParameters cp;
	/**
	 * Written by postInit from the measured layout, then by checkJustUpdated from the full display
	 * metrics, which runs later in postInit, so the display size is what the options screen
	 * receives.
	 */
	private int SCREEN_WIDTH, SCREEN_HEIGHT;
	private ErrorReporter reporter;
	private Startup_ad _activity;
	private boolean _isPaused;
	/**
	 * Starts true and is set false the first time options is tapped for one of the listed
	 * prefixes; nothing sets it back to true.
	 */
	private boolean _isBackPresent = true;
	private Button playButton;
	private Button rulesButton;
	private Button optionsButton;
	private ImageView facebookIcon;
	private ImageView twitterIcon;
	private ImageView background;
	private ProgressDialog dialog;
	private String mAccessToken;
	private TextView signIn;
	private ViewGroup G_buttons;
	private ViewGroup medal;
	private ViewGroup pedestal;
	private ViewGroup banner;
	private ViewGroup gPlus;
	private RelativeLayout rootLayout;
	/**
	 * Created with the activity on the main thread; it posts postInit and is the handler that
	 * onPause and onStop cancel it from.
	 */
	private Handler mHandler = new Handler();
	private SharedPreferences prefs;
	private String gameName;
	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
	/**
	 * These flags carry a pending achievements or leaderboards request across the sign-in flow;
	 * onSignInSucceeded opens the screen and clears them, and onSignInFailed clears them.
	 */
	private boolean showAchRequest = false;
	private boolean showRecRequest = false;
	/**
	 * Both invitation callbacks are empty; an invitation is acted on only through getInvitationId
	 * in onSignInSucceeded.
	 */
	public void onInvitationReceived(Invitation invitation) {
	}
	
	public void onInvitationRemoved(String invitationId) {
	}
	
	private Runnable postInit = new Runnable() {

		public void run() {
			//sometimes view isn't ready when onCreate() is called
			if(!_isPaused && rootLayout != null){
				SCREEN_WIDTH = rootLayout.getMeasuredWidth();
				// A zero width means the layout has not been measured yet, so the runnable reposts
				// itself every 500 ms until it has been; while paused it does nothing.
				if(SCREEN_WIDTH == 0){
					mHandler.postDelayed(postInit, 500);
					return;
				}
				SCREEN_HEIGHT = rootLayout.getMeasuredHeight();
				
				playButton = (Button) findViewById(R.id.play);
				background = (ImageView) findViewById(R.id.startup_background);
				rulesButton = (Button) findViewById(R.id.rules);
				optionsButton = (Button) findViewById(R.id.home);
				twitterIcon = (ImageView) findViewById(R.id.twitter);
				facebookIcon = (ImageView) findViewById(R.id.facebook);
				
				signIn = (TextView) findViewById(R.id.sign_in);
				medal = (ViewGroup) findViewById(R.id.Ach_but);
				pedestal = (ViewGroup) findViewById(R.id.Rec_but);
				G_buttons = (ViewGroup) findViewById(R.id.g_buttons);
				banner = (ViewGroup) findViewById(R.id.ad_frame);
				TextView ad = (TextView) findViewById(R.id.ad);
				gPlus = (ViewGroup) findViewById(R.id.sign_in_button);
				

				// Every focusable control gets the same listener so keyboard or d-pad navigation
				// brightens the focused one.
				playButton.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				optionsButton.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				
				rulesButton.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				facebookIcon.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				twitterIcon.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				pedestal.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				medal.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				banner.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				gPlus.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						applyFocusFilter(v, hasFocus);
					}
				});
				
				// Reads the file scaleBitmap wrote; if it is missing or cannot be decoded the
				// packaged background drawable is used instead.
				Bitmap bitmap=MyBitmap.decodeFile(ctx,"startupBackground.jpg");
				if(bitmap!=null){
					background.setImageBitmap(bitmap);
				}
				else{
					background.setBackgroundResource(R.drawable.background);
				}
				
				// Also replaces SCREEN_WIDTH and SCREEN_HEIGHT with the display metrics and may
				// open dialogs and the news screen.
				checkJustUpdated();
				// With no "signedIn" key stored yet, signOut is called so the first run starts
				// from a signed-out state.
				if(!prefs.contains("signedIn"))
					signOut();
				
				String version="";
				PackageInfo pInfo;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// The version label fills the R.string.version template with the package
					// versionName.
					version=String.format(getString(R.string.version),pInfo.versionName);
					TextView version_txt = (TextView)findViewById(R.id.version);
					version_txt.setText(version);
					TextView copyright_txt = (TextView)findViewById(R.id.copyright);
					copyright_txt.setText(R.string.copyright);

				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}
				
				
				// Play gets focus first so d-pad navigation starts on it.
				playButton.requestFocus();
				updateUi();
				
				banner.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {
						try { 
							// Any exception from starting the store search, such as no app
							// handling the market URI, is caught and printed.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Studio\"")));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					
				});
				enableDebugLog(true, "Klondike_Utils");
				final String myName = getPackageName();
				twitterIcon.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(final View v) {
						// Both social links pass the package name as the id query parameter.
						final Intent twitterIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://ext.studio.example/twitter?id="+myName));
						startActivity(twitterIntent);
					}
				});
				
				facebookIcon.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(final View v) {
						final Intent twitterIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://ext.studio.example/facebook?id="+myName));
						startActivity(twitterIntent);
					}
				});
				gPlus.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {
						signInListener();
					}
					
				});
				medal.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(final View v) {
						// When signed out, the request is remembered and sign-in started;
						// onSignInSucceeded opens the achievements screen afterwards.
						if(!D.mSignedIn){
							showAchRequest = true;
							beginUserInitiatedSignIn();
						}
						else{
							showAchievementsRequested();
						}
					}
				});
				pedestal.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(final View v) {
						if(!D.mSignedIn){
							showRecRequest = true;
							beginUserInitiatedSignIn();
						}
						else{
							showLeaderboardsRequested();
						}
					}
				});
				
				playButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						jumpGame();
					}
				});
				
				rulesButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(_activity, Help.class);
						startActivity(i);
					}
				});
				optionsButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// The listed game variants are marked as having no card backs, and that is
						// sent as BACKS_PRESENT along with the screen size and prefix.
						if(PREFIX.equals("allinrow") || PREFIX
								.equals("cheops") || PREFIX.equals("fifteenpuzzle") || PREFIX
								.equals("freecell") || PREFIX.equals("pyramid") || PREFIX.equals("selectivecastle")
								 || PREFIX.equals("strategy")){
							_isBackPresent=false;
						}
						Intent i = new Intent(_activity, Preferences_ad.class);
						i.putExtra("BACKS_PRESENT", _isBackPresent);
						i.putExtra("IS_FREECELL", false);
						i.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
						i.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
						i.putExtra("PREFIX",PREFIX);
						startActivity(i);
						}
				});
			}
		}
	};
	
	/**
	 * Brightens the focused view's background and clears the tint on focus loss. mutate() gives
	 * this view its own drawable state so the filter does not spread to other views sharing the
	 * resource. The lighting filter multiplies each channel by 0xFF, keeping it, and adds 0x30, so
	 * a grey of 0x808080 becomes 0xB0B0B0, with channels clamped at 0xFF.
	 */
	private void applyFocusFilter(View v, boolean hasFocus){
		Drawable d = v.getBackground().mutate();
		if(hasFocus)
			d.setColorFilter(new LightingColorFilter(0x00FFFFFF,0x00303030));
		else 
			d.clearColorFilter();
		d.invalidateSelf();
	}
	/**
	 * Set in checkJustUpdated to the app files directory before GetErrorFileList reads it.
	 */
	static String FilePath;
	/**
	 * Prefix for game-specific preference keys and file names, also passed to the options screen.
	 */
	public static String PREFIX="klondike";
	/**
	 * Returns the names, not paths, of files in FilePath ending in ".stacktrace".
	 */
	private String[] GetErrorFileList() {
		File dir = new File(FilePath+"/");
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		return dir.list(filter);
	}

	/**
	 * DIALOG_START is the progress dialog id; GAME_START is the request code onActivityResult
	 * reacts to.
	 */
	private static final int DIALOG_START=1;
	private static final int GAME_START=2;

	protected void onPause() {
		_isPaused=true;
		// Cancelling the pending retry keeps postInit from binding views while the activity is not
		// in the foreground.
		mHandler.removeCallbacks(postInit);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		_isPaused=true;
		mHandler.removeCallbacks(postInit);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Scales the given drawable to the screen and saves it as "startupBackground.jpg" so later
	 * launches skip the work. The image is fitted by the tighter side: on a 1080x1920 screen a
	 * 4320x5760 image has ratio 0.75 against the screen's 0.5625, so height decides; scale
	 * 5760/1920 = 3 gives inSampleSize 2, decoding to 2160x2880, then a resize factor of 1920/2880
	 * ≈ 0.667.
	 */
	private void scaleBitmap(int back_id){
		//******************Background scale & cache start*******************//
		Bitmap srcBitmap = null;
		Bitmap bitmap=null;
		try{
			DisplayMetrics metrics=ctx.getResources().getDisplayMetrics();
			SCREEN_WIDTH=metrics.widthPixels;
			SCREEN_HEIGHT=metrics.heightPixels;

			//To avoid scaling every time, check if scaled bitmap already exists
			if(!getFileStreamPath("startupBackground.jpg").exists()){

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding fills outWidth and outHeight without allocating pixels; the
				// returned bitmap is null in this mode.
				options.inJustDecodeBounds=true;
				// converting back screen size to POS (point on screen)
				metrics=new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				float fBackWidth= SCREEN_WIDTH;
				float fBackHeight= SCREEN_HEIGHT;
				float temp;

				//Get info about original image
				srcBitmap = BitmapFactory.decodeResource( getResources(), back_id, options);

				//Check if it is only width or height shrink
				double wRatio = fBackWidth/fBackHeight;
				temp = options.outWidth;
				double origRatio = temp/options.outHeight;
				double scale;
				if(wRatio<origRatio)
					//only height shrink
					scale = options.outHeight/fBackHeight;
				else
					//only width shrink
					scale = options.outWidth/fBackWidth;

				srcBitmap=null;

				options.inJustDecodeBounds=false;
				options.inPreferredConfig= Bitmap.Config.ARGB_8888;
				// Picks the largest of 8, 4, 2 or 1 that does not exceed the scale, so the sampled
				// image is never smaller than the screen on the fitted side.
				options.inSampleSize=(scale>=8)?8:(scale>=4)?4:(scale>=2)?2:1;
				srcBitmap = MyBitmap.decodeResource( getResources(), back_id, options);
				if(srcBitmap==null){
					MyBitmap.showNoMemoryAlert(this, false);
					return;
				}
				//Calculate scaling scale factor
				if(wRatio<origRatio)
					//only height shrink
					scale = fBackHeight/srcBitmap.getHeight();
				else
					//only width shrink
					scale = fBackWidth/srcBitmap.getWidth();
				bitmap=MyBitmap.resizeBitmap(srcBitmap,fBackHeight,fBackWidth,scale);

				if(bitmap==null){
					MyBitmap.showNoMemoryAlert(this, false);
					return;
				}

				FileOutputStream out = null;
				try{
					// Written as JPEG quality 90 to private app storage under the name onCreate
					// and postInit look for.
					out = this.openFileOutput("startupBackground.jpg", MODE_PRIVATE);
					bitmap.compress(CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
					out=null;
				}catch(Exception e){
					e.printStackTrace();
					if(out!=null){
						try{ out.close(); }catch(Exception e2){ e2.printStackTrace(); }
					}
				}

				// Both bitmaps are recycled once saved; only the file is kept.
				srcBitmap.recycle();
				bitmap.recycle();
				srcBitmap=null;
				bitmap=null;
				System.gc();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		//******************Background scale & cache end*******************//
	}

	/**
	 * Closes this screen only when a result arrives for GAME_START; the game-services screens use
	 * other codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		  super.onActivityResult(requestCode, resultCode, intent);

		  if(requestCode == GAME_START)
			  finish();
		  
	  }
	/**
	 * Toggles sign-in: signed out starts the sign-in flow, signed in signs out, stores false and
	 * refreshes the label.
	 */
	void signInListener(){
		if(!D.mSignedIn){
			beginUserInitiatedSignIn();
		}
		else{
			signOut();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("signedIn", false);
			editor.commit();
			updateUi();
		}
	}
	

	/**
	 * Treats the stored preference as the sign-in state, copies it into D.mSignedIn and shows the
	 * game-services button group.
	 */
	void updateUi(){
		D.mSignedIn = prefs.getBoolean("signedIn", false);
		if(signIn!=null)
			signIn.setText(D.mSignedIn? R.string.sign_out : R.string.sign_in);
		if(G_buttons!=null)
			G_buttons.setVisibility(View.VISIBLE);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// set the requested clients
		setRequestedClients(3);

		// enable debug logs (if applicable)
		enableDebugLog(true);
	
		// setRequestedClients and enableDebugLog are called before super.onCreate.
		super.onCreate(savedInstanceState);
		ctx=this;
		//Error reporter init
		reporter=ErrorReporter.getInstance();
		reporter.Init(ctx);

		_activity = this;

		// Scaling runs before the layout is set so the cached file exists by the time postInit
		// decodes it.
		if(!getFileStreamPath("startupBackground.jpg").exists()){
			scaleBitmap(R.drawable.startup_background);
		}
	
		//set startup view
		try{
			setContentView(R.layout.startup);
		}
		catch(Exception e){
			// A layout inflation failure is reported through the out-of-memory alert.
			MyBitmap.showNoMemoryAlert(this, true);
			e.printStackTrace();
		}
		
		PackageManager pm = getPackageManager();
		int perm = pm.checkPermission(android.Manifest.permission.INTERNET,getPackageName()); 
		int perm2 = pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE,getPackageName());
		// If either network permission is missing, a dialog whose button and cancel both finish
		// the activity is shown.
		if(perm != PackageManager.PERMISSION_GRANTED ||perm2 != PackageManager.PERMISSION_GRANTED)
			permissionDialog();
		prefs= PreferenceManager.getDefaultSharedPreferences(this);

		// postInit is first posted 100 ms later because the layout may not be measured yet.
		rootLayout=(RelativeLayout) findViewById(R.id.rootLayout);
		//sometimes view isn't ready when on create is called
		mHandler.postDelayed(postInit, 100);
	}
	
	/**
	 * The game start is posted so the progress dialog can be shown first; this screen then
	 * finishes.
	 */
	public void jumpGame(){
		showDialog(DIALOG_START);
		new Handler().post(new Runnable(){
			public void run() {	
				startKlondike("");
				finish();
			}
		});
	}
	
	/**
	 * The dialog is kept in a field so onResume can remove a leftover one.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_START:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.starting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			return dialog;
		default:
			return null;
		}
	}
	 
	/**
	 * Reads "gameName" from this activity's manifest meta-data and loads that class from the
	 * package, so package p with gameName X starts p.X. The flags bring an existing game instance
	 * to the front and clear activities above it. Only ids longer than two characters are passed
	 * as the "invite" extra, so the empty string from jumpGame adds none.
	 */
	void startKlondike(String id){
		ActivityInfo ai = null;
		try {
			ai = getPackageManager().getActivityInfo(getComponentName(),PackageManager.GET_META_DATA );
		} catch (NameNotFoundException e) {
			
			e.printStackTrace();
		}
		// the game activity class is named in this activity's meta-data
	  	gameName=ai.metaData.getString("gameName");
		Class<?> activity = null;
		try {
			activity = Class.forName(getPackageName()+"."+ gameName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(this,activity);
		
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
		if(id.length() > 2)
			i.putExtra("invite", id);
		startActivity(i);
	}
	
	public void onResume() {
		_isPaused=false;
		
		super.onResume();
		// whenever pause has been called remove the dialog if it has been shown
		if(dialog!=null)
			removeDialog(DIALOG_START);
	    // A stored signed-in state reconnects automatically; otherwise only the label and buttons
	    // are refreshed.
	    if (prefs.getBoolean("signedIn", false)) {
	        beginUserInitiatedSignIn();
	    } else {
	        updateUi();
	    }
	
	}

	/**
	 * Drops pending requests and stores whether the API client is still connected, so a failed
	 * attempt leaves the stored state false unless a connection remains.
	 */
	@Override
	public void onSignInFailed() {
		showRecRequest = false;
		showAchRequest = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("signedIn", getApiClient().isConnected());
		editor.commit();
		updateUi();
	}

	/**
	 * Stores true and refreshes before opening any requested screen, since both show methods check
	 * D.mSignedIn, which updateUi sets.
	 */
	public void onSignInSucceeded(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("signedIn", true);
		editor.commit();
		updateUi();
		if(showAchRequest){
			showAchievementsRequested();
			showAchRequest = false;
		}
		if(showRecRequest){
			showLeaderboardsRequested();			
			showRecRequest = false;
		}
		showAchRequest = false;
		showRecRequest = false;
		// An invitation id longer than two characters starts the game with it and closes this
		// screen.
		String recipeId = getInvitationId();
        if (recipeId != null && recipeId.length() > 2){
        	startKlondike(recipeId);
        	finish();
        }
	}
	/**
	 * Opens the list of all leaderboards; an IllegalStateException from the call is caught and
	 * printed.
	 */
	public void showLeaderboardsRequested(){
		if(D.mSignedIn){
			try{
				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),RC_UNUSED);
			} catch (IllegalStateException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the achievements screen under the same sign-in check and exception handling as the
	 * leaderboards.
	 */
	public void showAchievementsRequested(){
		if(D.mSignedIn){
			try {
				startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),RC_UNUSED);
			} catch (IllegalStateException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the leaderboard matching the current deal and scoring mode. The index is dealBy minus
	 * one, plus 4 when the Vegas flag applies: klondike uses its scoringVegas key, other prefixes
	 * use "pyramidsimple". For example dealBy "3" with Vegas on gives 2 + 4 = 6,
	 * leaderboardDrawBy3vegas. Nothing opens unless scoreLoopEnabled, timed and scoring are all
	 * true.
	 */
	public void showCurLeaderboardRequested(){
		if(D.mSignedIn){
			final int[] leaderboards = 
				 {R.string.leaderboardDrawBy1,R.string.leaderboardDrawBy2, R.string.leaderboardDrawBy3, R.string.leaderboardDrawBy4,
				R.string.leaderboardDrawBy1vegas,R.string.leaderboardDrawBy2vegas, R.string.leaderboardDrawBy3vegas, R.string.leaderboardDrawBy4vegas};
			int dealNumber=Integer.parseInt(prefs.getString(PREFIX+"dealBy", "1"))-1;
			boolean vegasOn = prefs.getBoolean(PREFIX+"scoringVegas", false);
			boolean scoringOn = prefs.getBoolean(PREFIX+"scoringOn", true);
			boolean timedOn = prefs.getBoolean(PREFIX+"timedGame", true);
			boolean pyramidVegas = prefs.getBoolean("pyramidsimple", true);
			boolean klondike = PREFIX.equals("klondike");
			boolean pyramidOn = klondike ? vegasOn : pyramidVegas;
			boolean leader = prefs.getBoolean("scoreLoopEnabled", true);
			int offset =0;
			
			if(pyramidOn)
				offset=4;
			
			if(leader && timedOn && scoringOn )
				startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),getString(leaderboards[dealNumber+offset])),RC_UNUSED);
		}
	}
	 
	 /**
	  * Deletes every regular file ending in ".stat" in the app files directory.
	  */
	 private void deleteStatFiles() {
			File filesDir = new File(getFilesDir().toString());
			FileFilter filter = new FileFilter() {

				public boolean accept(File file) {

					if (file.isFile()) {
						String name = file.getName();
						return name.endsWith(".stat");
					}
					return false;
				}
			};

			File[] toDelete = filesDir.listFiles(filter);
			for (File delete : toDelete)
				delete.delete();
		}
	 /**
	  * Compares the stored versionCode with the installed one. On any difference it clears crash
	  * logs, migrates preferences, deletes stat files, stores the new version and shows release
	  * notes; otherwise it may offer to send crash reports. The news screen is started on both
	  * paths. Any exception inside the try ends the method without a message.
	  */
	 public void checkJustUpdated(){
		//Check if it is first run after update
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			DisplayMetrics metrics=new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			SCREEN_HEIGHT = metrics.heightPixels;
			SCREEN_WIDTH = metrics.widthPixels;
			
			cp=new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, false);
			// The default of 0 makes a fresh install count as an update, so defaults are written
			// on first run.
			int oldVersion=pref.getInt("version", 0);
			int newVersion=-1;
			try {
				newVersion=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			
			if(newVersion!=oldVersion){
				// delete all stored crash logs
				FilePath=ctx.getFilesDir().getAbsolutePath();
				String[] filenames =GetErrorFileList();
				Editor editor=pref.edit();
				int k;
				for(k=0;k<filenames.length;k++){
				    File file = new File(FilePath + "/" +filenames[k]);
					file.delete();
				}
				int sdkVerInt = 0;
				try{ 
					sdkVerInt = Integer.parseInt(android.os.Build.VERSION.SDK);
			    }
			    catch(NumberFormatException nfe){
			    	nfe.printStackTrace();
			    }
				// Upgrades from versionCode 32 on API level above 16 delete cached custom back
				// images for every resolution; a 72x96 entry for klondike names
				// "klondike72x96customBack.png".
				if((oldVersion==32) && sdkVerInt>16){
					for(int h=0;h<D.cardHeightForResolution.length;h++){
						 String filename = PREFIX+String.format("%dx%dcustomBack.png",(int)D.cardWidthForResolution[h], (int)D.cardHeightForResolution[h]);			
						 File f= new File(getFilesDir(), filename);
						 if(f.exists())
							 f.delete();
					 }
				}
				// Migrates the old boolean: true writes "0" to newAnimationPref, false writes
				// nothing, and the old key is removed either way.
				if(pref.contains("animationOn") && !pref.contains("newAnimationPref")){
					boolean state = pref.getBoolean("animationOn", true);
						if(state)
							editor.putString("newAnimationPref", "0");
						editor.remove("animationOn");
					}
				Configuration cfg = getResources().getConfiguration();
				// Only finger or stylus screens count as touch; other devices get tap, keyboard
				// and smart-tap modes and BackButFun "2", each only if not already set.
				boolean has_touchscreen = ((cfg.touchscreen == Configuration.TOUCHSCREEN_FINGER) ||
						(cfg.touchscreen == Configuration.TOUCHSCREEN_STYLUS));
				if(!has_touchscreen){
					if(!pref.contains("tapMode"))
						editor.putBoolean("tapMode", true);
					if(!pref.contains("keybMode"))
						editor.putBoolean("keybMode", true);
					if(!pref.contains(PREFIX+"smartTapMode"))
						editor.putBoolean(PREFIX+"smartTapMode", true);
					if(!pref.contains("BackButFun"))
						editor.putString("BackButFun","2");
				}
				else{
					if(!pref.contains("BackButFun")){
						String defaultValue;
						// On touch devices BackButFun comes from backForUndo: true gives "1",
						// false gives "0".
						boolean value = pref.getBoolean("backForUndo", false);
						defaultValue = value?"1":"0";
						editor.putString("BackButFun", defaultValue);
					}	
				}
				deleteStatFiles();
				// Storing the new version makes this block run once per update; lcardshown is
				// reset and a restart is flagged for this prefix.
				editor.putInt("version", newVersion);
				editor.putBoolean("lcardshown", false);
				editor.putBoolean(PREFIX + "restartReq", true);
				editor.commit();
				Spanned msg=Html.fromHtml(getString(R.string.whats_new));
				// Release notes shorter than three characters after HTML parsing are treated as
				// empty and no dialog is shown.
				if(msg.length()>2){
					new AlertDialog.Builder(this)
					.setMessage(msg)
					.setTitle(getString(R.string.whatsNew))
					.setPositiveButton(getString(R.string.okBut),
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface d, int which){
								}
							})
							.setOnCancelListener(new OnCancelListener() {
								public void onCancel(DialogInterface d) {
								}
							})
					.setIcon(R.drawable.icon)
					.create()
					.show();
				}
			}else{
				// OK and Cancel both call CheckErrorAndSendMail, with true and false respectively.
				if (D.CRASH_REPORT && reporter.bIsThereAnyErrorFile()){
					new AlertDialog.Builder(this).setTitle(getString(R.string.sendError)).setMessage(getString(R.string.sendCrash)).setPositiveButton(getString(R.string.okBut), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								reporter.CheckErrorAndSendMail(ctx, true);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								reporter.CheckErrorAndSendMail(ctx, false);
								dialog.dismiss();
							}
						}).show();
				}	
			}
			showNews();
		} catch (Exception e) {};	 
	 }
	 /**
	  * Blocks use of the app without network permissions: dismissing by button or by cancel both
	  * finish the activity.
	  */
	 private void permissionDialog(){
			new AlertDialog.Builder(this)
			.setMessage(R.string.permissions_error)
			.setTitle(R.string.error)
			.setPositiveButton(getString(R.string.finish_but),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							finish();
						}
					})
					.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface d) {
							finish();
						}
					})
			.setIcon(R.drawable.icon)
			.create()
			.show();
		}
	
	/**
	 * Started each time checkJustUpdated reaches its end.
	 */
	private void showNews(){	
		Intent nScreen = new Intent(this, NewsScreen.class);
		startActivity(nScreen);
	}
}
