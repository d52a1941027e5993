/*
 * Runs the solitaire app's start screen on top of the Play Games base activity. onCreate inflates
 * the layout and checks network permissions. onResume either forwards a notification launch
 * straight to the game, or posts postInit, which measures the screen and calls continuePostInit to
 * wire up the buttons, cache a background image and then run checkJustUpdated for one-time
 * migrations after an update. Sign-in state is kept in the "signedIn" preference and copied into
 * D.mSignedIn by updateUi. The game activity is picked at runtime by class name from this
 * activity's "gameName" meta-data.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Startup_ad extends BaseGameActivity
	implements OnInvitationReceivedListener
{
	private static String TAG = "Startup_ad";

	/**
	 * Directory that GetErrorFileList scans for crash stack traces.
	 */
	static String FilePath;

	/**
	 * Name of the private file that caches the scaled start-screen background as JPEG;
	 * SaveBackground writes it and continuePostInit reads it back.
	 */
	public static final String STARTUP_BACKGROUND_JPG = "startupBackgroundCache.jpg";	
	/**
	 * Request code checked in onActivityResult; a result carrying it finishes this activity.
	 */
	private static final int GAME_START = 2;

	/**
	 * Ids for showDialog/removeDialog; onCreateDialog switches on them to build each dialog.
	 */
	private static final int CRASH_DIALOG = 300;
	private static final int DIALOG_START = 301;
	private static final int PERMISSION_DIALOG = 302;
    private static final int WHATSNEW_DIALOG = 303;

    /**
     * Visibility applied to the multiplayer button by updateUi; it stays GONE until
     * applyApplicationConfiguration finds multiplayer enabled in the app config.
     */
    int multiplayVisibility = View.GONE;
	/**
	 * Self reference used by anonymous listeners that need this activity as a Context.
	 */
	private Startup_ad _activity;

	private ErrorReporter reporter;
	private Context ctx;
    public static String PREFIX = "klondike";
    private SharedPreferences prefs;
	private ProgressDialog pDialog;
	private ImageView twitterIcon;
	private ImageView facebookIcon;
	private Button playButton;
	private ImageView background;
	private Button rulesButton;
	private boolean _isBackPresent = true;
	private Button optionsButton;
	/**
	 * Both sizes stay 0 until postInit measures the screen; they feed background scaling,
	 * CardsParameters and the preferences screen.
	 */
	private int SCREEN_WIDTH = 0;
	private int SCREEN_HEIGHT = 0;
	/**
	 * Set in onPause/onStop and cleared in onResume; postInit does nothing while it is true.
	 */
	private boolean _isPaused;
	private TextView signIn;
	private ViewGroup G_buttons;
	private ViewGroup medal;
	private ViewGroup pedestal;
	private ViewGroup banner;
	private ViewGroup gPlus;
	public RelativeLayout rootLayout;

    /**
     * Read from the launching intent; when true, startKlondike copies notifyBundle into the game
     * intent once and then clears the flag.
     */
    private boolean startFromNotification;
    Bundle notifyBundle;
    Spanned whatsNewHtml;
    private String mAccessToken;
	/**
	 * Invitation id taken after a successful sign-in; startKlondike forwards it once as the
	 * "invite" extra and then nulls it.
	 */
	private String invite;
	private CardsParameters cp;
	/**
	 * These flags remember which Play Games screen the user asked for before signing in, so
	 * onSignInSucceeded can open it; onSignInFailed drops both.
	 */
	private boolean showAchRequest = false;
    private boolean showRecRequest = false;

	/**
	 * Ensures continuePostInit runs once per activity instance; onResume only posts postInit while
	 * this is false.
	 */
	private boolean postInitComplete = false;
	
	/**
	 * Main-thread handler; postInit is posted with zero delay, so it runs on a later pass of the
	 * main loop, after onResume has returned.
	 */
	private Handler mHandler = new Handler();
	private Runnable postInit = new Runnable()
	{
		public void run()
		{
			// Skips setup if the activity was paused before the post ran or the layout failed to
			// inflate; onPause and onStop also remove the pending callback.
			if(_isPaused || rootLayout == null)
				return;
			Point size = new Point();
			MyBitmap.getScreenDimensions(_activity, size);
			SCREEN_WIDTH = size.x;
			SCREEN_HEIGHT = size.y;
			continuePostInit();
		}		
    };

	/**
	 * Registered in onResume and unregistered in onPause, so the config is only re-applied while
	 * the screen is in the foreground.
	 */
	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				applyApplicationConfiguration();
			}
		};
	
	/**
	 * File.list returns null when the directory cannot be read, so callers get null instead of an
	 * empty array in that case.
	 */
	private String[] GetErrorFileList() {
		File dir = new File(FilePath + "/");
		// return only the list of files that ends with .stacktrace
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		return dir.list(filter);
	}
	
	/**
	 * Removing, not just dismissing, makes onCreateDialog build fresh instances next time; pDialog
	 * is dismissed separately because it is also held in a field.
	 */
	private void removeDialogs()
	{
		removeDialog(CRASH_DIALOG);
		removeDialog(DIALOG_START);
		removeDialog(PERMISSION_DIALOG);
        removeDialog(WHATSNEW_DIALOG);
		if (pDialog != null)
			pDialog.dismiss();
	}		
	
	/**
	 * Every alert uses MyAlertDialogBuilder with the GreenHolo theme and the shared custom title
	 * view; unknown ids fall back to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		View titleView = LayoutInflater.from(this).inflate(R.layout.title, null);
		TextView titleText = (TextView) titleView.findViewById(R.id.title);
		switch (id)
		{
			case CRASH_DIALOG:
				titleText.setText(getString(R.string.sendError));
				
				MyAlertDialogBuilder resultAlert = new MyAlertDialogBuilder(this, new ContextThemeWrapper(
						this, R.style.GreenHolo), null);
				resultAlert.setCustomTitle(titleView)
								   .setMessage(getString(R.string.sendCrash));
				
	            resultAlert.setPositiveButton(getString(R.string.okBut), new Button.OnClickListener()
					{
						public void onClick(View v)
						{
							// OK passes true and Cancel passes false to the reporter; either way
							// the dialog is removed so it is rebuilt if shown again.
							reporter.CheckErrorAndSendMail(ctx, true);
	                        removeDialog(CRASH_DIALOG);
						}
					});
	            resultAlert.setNegativeButton(getString(R.string.cancel), new Button.OnClickListener()
					{
						public void onClick(View v)
						{
							reporter.CheckErrorAndSendMail(ctx, false);
                            removeDialog(CRASH_DIALOG);
						}
					}).create();
	            
	            dlg = removeDialogDivider(resultAlert);
				break;

            case DIALOG_START:
            	// Kept in pDialog so removeDialogs can dismiss it; it cannot be cancelled and
            	// spins while jumpGame launches the game.
            	pDialog = new ProgressDialog(this);
            	pDialog.setMessage(getString(R.string.starting));
            	pDialog.setCancelable(false);
            	pDialog.setIndeterminate(true);
                dlg = pDialog;
                break;
                
            case PERMISSION_DIALOG:
            	titleText.setText(getString(R.string.error));
            	
            	resultAlert = new MyAlertDialogBuilder(this, new ContextThemeWrapper(this, R.style.GreenHolo),
            			null);
            	resultAlert.setCustomTitle(titleView)
            		.setMessage(R.string.permissions_error);

            	// The only button removes the dialog and finishes the activity.
            	resultAlert.setPositiveButton(getString(R.string.finish_but), new Button.OnClickListener()
            		{
             			public void onClick(View v)
             			{
             				removeDialog(PERMISSION_DIALOG);
             				finish();
             			}
             		}).create();
            	
	           dlg = removeDialogDivider(resultAlert);
            break;

            case WHATSNEW_DIALOG:
            	final Context ctx = this;
            	
	            resultAlert = new MyAlertDialogBuilder(this, new ContextThemeWrapper(this, R.style.GreenHolo),
	            		null);
	    		
	    		titleText.setText(getString(R.string.whatsNew));
	  			resultAlert.setCustomTitle(titleView);
				
				// whatsNewHtml is filled by checkJustUpdated before it calls showDialog with this
				// id.
				resultAlert.setMessage(whatsNewHtml);

				resultAlert.setPositiveButton(ctx.getString(R.string.okBut), new Button.OnClickListener() 
					{
						public void onClick(View v) 
						{
							// Dismissed rather than removed, so the managed dialog instance is
							// kept for reuse; back-button cancel does the same.
							dismissDialog(WHATSNEW_DIALOG);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
                     {
                         public void onCancel(DialogInterface arg0)
                         {
                             dismissDialog(WHATSNEW_DIALOG);
                         }
                     }).create();
            
	            dlg = removeDialogDivider(resultAlert);

            	break;
            	
            default:
            	// default dialog
            	dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
	/**
	 * builder.show() creates and displays the dialog at once, so onCreateDialog returns a dialog
	 * that is already showing. The platform "titleDivider" id is looked up by name; if the lookup
	 * yields no view, nothing is hidden. INVISIBLE keeps the divider's space in the layout.
	 */
	private Dialog removeDialogDivider(AlertDialog.Builder builder)
	{
		AlertDialog dialog = builder.show();
		
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View divider = dialog.findViewById(dividerId);
		if(divider != null)
			divider.setVisibility(View.INVISIBLE);
		return dialog;
	}
	
	/**
	 * Compares the stored "version" int with the package versionCode. On a mismatch it runs
	 * one-time migrations, stores the new version, resets "lcardshown", sets PREFIX+"restartReq",
	 * and shows what's new only when a previous version was stored. Example: a fresh install reads
	 * 0, so migrations run but no what's-new dialog appears. With an unchanged version it may
	 * offer the crash dialog instead. Both branches end in showNews. Any exception is swallowed,
	 * which skips every remaining step, showNews included.
	 */
	public void checkJustUpdated()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean _isFreecellCardset = BuildConfig.IsFreecellDeck;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Built from the measured screen size; this holds because checkJustUpdated is called at
		// the end of continuePostInit, after postInit set the sizes.
		cp = new CardsParameters(SCREEN_WIDTH,SCREEN_HEIGHT,_isFreecellCardset);

		int savedVersion = prefs.getInt("version", 0);

		try
		{
			int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			if (currentVersion != savedVersion)
			{
				int i;
				// Stored versions in the range 1 to 207 get the older background file deleted; 0
				// is excluded because it means no version was stored.
				if (savedVersion <= 207 && savedVersion > 0)
				{
					File f = getFileStreamPath("startupBackground.jpg");
					if (f.exists())
						f.delete();
				}
				SharedPreferences.Editor e = prefs.edit();
				if(reporter != null)
					reporter.clearOldLogs();

                int ver = Build.VERSION.SDK_INT;

				// Runs only when upgrading from stored version exactly 32 on SDK above 16. It
				// deletes one custom back file per resolution; with PREFIX "klondike", width 80
				// and height 120 the name is "klondike80x120customBack.png". Locale.US keeps the
				// digits ASCII.
				if (savedVersion == 32 && ver > 16)
				{
					for (i = 0; i < D.cardHeightForResolution.length; i++)
					{
						String newFileName = String.format(Locale.US, "%s%dx%dcustomBack.png", PREFIX,
								(int) D.cardWidthForResolution[i], (int) D.cardHeightForResolution[i]);
						File f = getFileStreamPath(newFileName);
						if (f.exists())
							f.delete();					
					}
				}

				// Moves the old boolean to the new string key only if the new key is absent. true
				// becomes "0", false writes nothing, and the old key is removed in both cases.
				if (prefs.contains("animationOn") && !prefs.contains("newAnimationPref"))
				{
					if (prefs.getBoolean("animationOn", true))
						e.putString("newAnimationPref", "0");
					e.remove("animationOn");
				}

				Configuration config = getResources().getConfiguration();
				// Only finger or stylus screens count as touch; any other value gets the tap and
				// keyboard defaults below.
				boolean hasTouch = config.touchscreen == Configuration.TOUCHSCREEN_FINGER ||
						config.touchscreen == Configuration.TOUCHSCREEN_STYLUS;				
				if (!hasTouch)
				{
					// Each default is written only when its key is missing, so existing user
					// choices survive the update.
					if (!prefs.contains("tapMode"))
						e.putBoolean("tapMode", true);
					if (!prefs.contains("keybMode"))
						e.putBoolean("keybMode", true);
					if (!prefs.contains(PREFIX + "smartTapMode"))
						e.putBoolean(PREFIX + "smartTapMode", true);
					if (!prefs.contains("BackButFun"))
						e.putString("BackButFun", "2");
				}
				else
				{
					// On touch devices BackButFun comes from the legacy "backForUndo" flag: true
					// gives "1", false or missing gives "0".
					if (!prefs.contains("BackButFun"))
						e.putString("BackButFun", prefs.getBoolean("backForUndo", false) ? "1" : "0");
				}
								
				// Every version change wipes all .stat files in the files directory.
				deleteStatFiles();
				
				e.putInt("version", currentVersion);
				e.putBoolean("lcardshown", false);
				e.putBoolean(PREFIX + "restartReq", true);
				
				// commit is synchronous, so the new version is on disk before any dialog or
				// NewsScreen opens.
				e.commit();

				if (savedVersion > 0)
				{
					whatsNewHtml = Html.fromHtml(getString(R.string.whats_new));
					// The dialog opens only when the parsed text is longer than 2 characters, so a
					// near-empty resource shows nothing.
					if (whatsNewHtml.length() > 2)
						showDialog(WHATSNEW_DIALOG);
				}

				// Stored versions from 1 to 340 commit "lcardshown" as false a second time.
				if (savedVersion <= 340 && savedVersion > 0)
				{
					e.putBoolean("lcardshown", false);
					e.commit();
				}
			}
			else
			{
				// The same version as before
				if (D.CRASH_REPORT)
					if (reporter.bIsThereAnyErrorFile())
						showDialog(CRASH_DIALOG);
			}
			showNews();
		}
		catch (Exception e)
		{
		}
	}

	private void showNews()
	{
		Intent i = new Intent(this, NewsScreen.class);
		startActivity(i);
	}

	/**
	 * Deletes regular files whose names end in ".stat"; directories are never matched.
	 */
	private void deleteStatFiles()
	{
		File fileDir = new File(getFilesDir().toString());

		File[] toBeDeleted = fileDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File theFile)
			{
				if (theFile.isFile())
				{
					return theFile.getName().endsWith(".stat");
				}
				else
					return false;
			}
		});

		for (File deletableFile : toBeDeleted)
			deletableFile.delete();
	}

	/**
	 * Resolves the game activity class from the "gameName" meta-data and the package prefix. The
	 * flags reuse an existing game instance and clear activities above it. Invite and notification
	 * extras are attached once and then cleared, so a later launch does not repeat them.
	 */
	void startKlondike()
	{
		ActivityInfo ai = null;
		try
		{
			ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
		String gameName = ai.metaData.getString("gameName");			
		Intent i = new Intent();
		i.setClassName(this, "com.quameto.android.solitaires." + gameName);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		if (invite != null){
			i.putExtra("invite", invite);
			invite = null;
		}
		if (startFromNotification && notifyBundle != null)
		{
			i.putExtras(notifyBundle);
			startFromNotification = false;
		}

        startActivity(i);
	}

	/**
	 * Shows the progress dialog first and posts the launch, so startKlondike runs on a later
	 * main-loop pass; the start screen then finishes itself.
	 */
	public void jumpGame()
	{
		{
			showDialog(DIALOG_START);
			new Handler().post(new Runnable(){	
				@SuppressWarnings("deprecation")
				public void run(){
					startKlondike();
					
					finish();
				}
			});					
		}
	}

	/**
	 * Compresses the first bitmap as JPEG at quality 90 into the private cache file, off the UI
	 * thread. The stream is closed in finally even when compress throws, and errors are only
	 * printed.
	 */
	private class SaveBackground extends AsyncTask<Bitmap, Void, Void>
	{
		@Override
		protected Void doInBackground(Bitmap... b)
		{
			try
			{
 		        FileOutputStream outputStream = openFileOutput(STARTUP_BACKGROUND_JPG, MODE_PRIVATE);
		        try
		        {
		            b[0].compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
		        }
		        finally
		        {
		            outputStream.close();
		        }
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}		
	}	
	
	
	/**
	 * mutate keeps the filter from spreading to other views that share the same drawable state.
	 * LightingColorFilter multiplies by 0xFFFFFF, which keeps the colour, then adds 0x303030, 48
	 * per channel, capped at 255. Example: 0x206020 becomes 0x509050.
	 */
	private void applyFocusFilter(View v, boolean hasFocus)
	{
		Drawable background = v.getBackground();
		 
		background = background.mutate();
		 
		if (hasFocus)
		{
			LightingColorFilter lighting = new LightingColorFilter(0xFFFFFF, 0x303030);
			background.setColorFilter(lighting);
		}
		else
			background.clearColorFilter();
		 
		background.invalidateSelf();
	} 
	
	/**
	 * Binds views, adds focus highlights, loads the background, fills the version text and wires
	 * the clicks. It then marks setup complete and calls checkJustUpdated last, because that call
	 * needs the screen size and may open dialogs or NewsScreen.
	 */
	private void continuePostInit()
	{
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

	    playButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

	    optionsButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

	    rulesButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

	    facebookIcon.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });	
	    
	    twitterIcon.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });	     

	    pedestal.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

	    medal.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

	    banner.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

	    gPlus.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				applyFocusFilter(v,hasFocus);			
			}
        });

		// Fills D.apkUpdateTime and D.apkInstallTime, with fallbacks so neither is null.
		getApkTimes();

        // The cached background is used only when height is at most width; taller screens keep the
        // plain colour set in onCreate. On the first run the bitmap is scaled from the resource
        // and saved in the background; later runs decode the saved file.
        if(SCREEN_HEIGHT <=  SCREEN_WIDTH)
        {
            Bitmap b;
            File f = getFileStreamPath(STARTUP_BACKGROUND_JPG);
            if(!f.exists())
            {
                b = MyBitmap.loadScaledBitmapFromResource(getResources(), R.drawable.startup_background, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (b != null)
                    new SaveBackground().execute(b);
            }
            else
                b = MyBitmap.decodeFile(ctx, STARTUP_BACKGROUND_JPG);
            
            if (b != null)
                rootLayout.setBackgroundDrawable(new BitmapDrawable(b));
        }
		
		// With no "signedIn" key at all, as on a first run, the games client is signed out
		// explicitly.
		if (!prefs.contains("signedIn"))
		{
			signOut();
		}

		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// R.string.version is a format string that takes the package versionName.
			String version = String.format(getString(R.string.version), pi.versionName);
			((TextView)findViewById(R.id.version)).setText(version);
			((TextView)findViewById(R.id.copyright)).setText(R.string.copyright);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		

		// Play gets initial focus so keyboard and D-pad users start on it; the focus listeners
		// above highlight it.
		playButton.requestFocus();

		updateUi();
		
		// A failed market intent, such as one with no handling app, is caught and only printed.
		banner.setOnClickListener(new View.OnClickListener()
		{				
			public void onClick(View v)
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, 
											 Uri.parse("market://search?q=pub:\"Sample Publisher\"")));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		enableDebugLog(true, "Klondike_Utils");

		// The package name is appended to both social links.
		final String myName = getPackageName();

		twitterIcon.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ext.publisher.example/twitter?id=" + myName));
				startActivity(i);
			}
		});

		facebookIcon.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ext.publisher.example/facebook?id=" + myName));
				startActivity(i);
			}
		});
		
		gPlus.setOnClickListener(new View.OnClickListener()
		{

            public void onClick(View v)
            {
                signInListener();
            }
        });		
		
		// When signed out, the click records the request and starts sign-in; onSignInSucceeded
		// then opens achievements. The pedestal does the same for leaderboards.
		medal.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (!D.mSignedIn)
				{
					showAchRequest = true;
					beginUserInitiatedSignIn();
				}
				else
					showAchievementsRequested();
			}
		});

        pedestal.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (!D.mSignedIn)
				{
					showRecRequest = true;
					beginUserInitiatedSignIn();
				}
				else
					showLeaderboardsRequested();
			}
		});

		playButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				jumpGame();	
			}
		});

		rulesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(_activity, Help.class);
				startActivity(i);
			}
		});

		optionsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The preferences screen receives the build flags, the measured screen size and
				// PREFIX.
				Intent i = new Intent(_activity, ThemedPreferences_ad.class);
				i.putExtra("BACKS_PRESENT", BuildConfig.IsCardBackPresent);
				i.putExtra("IS_FREECELL", BuildConfig.IsFreecellDeck);
				i.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
				i.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);				
                i.putExtra("PREFIX", PREFIX);
				startActivity(i);
			}
		});
		// Set before checkJustUpdated, so setup is not repeated on a later onResume.
		postInitComplete = true;
		checkJustUpdated();
	}

	/**
	 * Re-reads D.mSignedIn from the preference on every call. The null checks matter because
	 * onResume and the config receiver can call this before continuePostInit has bound the views.
	 */
	void updateUi()
	{
		D.mSignedIn = prefs.getBoolean("signedIn", false);

		if (signIn != null)
			signIn.setText(D.mSignedIn ? R.string.sign_out : R.string.sign_in);
		if (G_buttons != null)
			G_buttons.setVisibility(View.VISIBLE);
        View multiplayView = findViewById(R.id.Duel_but);
        if(multiplayView != null)
            multiplayView.setVisibility(multiplayVisibility);
	}

	/**
	 * Toggles sign-in. When signed out it starts sign-in and the result arrives through the
	 * callbacks. When signed in it signs out, stores false and refreshes the UI at once.
	 */
	void signInListener()
	{
        SharedPreferences.Editor editor;
        if (!D.mSignedIn)
		{
			beginUserInitiatedSignIn();
		}
		else
		{
			signOut();
            editor = prefs.edit();
            editor.putBoolean("signedIn", false);
            editor.commit();
			updateUi();
		}
	}
	private void permissionDialog(){
		showDialog(PERMISSION_DIALOG);
	}
	/**
	 * If the app config is missing, multiplayVisibility keeps its previous value and an error is
	 * logged; the UI is refreshed either way.
	 */
	public void applyApplicationConfiguration()
	{
		CardAppConfig appConfig = CardGameApplication.getAppConfig();
		if(appConfig != null)
		{
			CardAppConfig.MultiplayConfig multiplayConfig = appConfig.getMultiplayConfig();
			multiplayVisibility = multiplayConfig.enabled ? View.VISIBLE : View.GONE;
		}
		else
		{
			Log.e(TAG, "applyApplicationConfiguration. Config is not available");
		}
		updateUi();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setRequestedClients(CLIENT_GAMES | CLIENT_PLUS);
		enableDebugLog(false);
		super.onCreate(savedInstanceState);

		ctx = this;
		reporter = ErrorReporter.getInstance();
		reporter.Init(ctx);

		_activity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get tracker.
        Tracker t = ((CardGameApplication) getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("Startup");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

		try
		{
			// An inflation failure shows the no-memory alert instead of crashing here.
			setContentView(R.layout.startup);
		}
		catch(Exception e) {
			MyBitmap.showNoMemoryAlert(this,true);
			e.printStackTrace();
		}
		
		PackageManager pm = getPackageManager();
		// checkPermission returns 0 for PERMISSION_GRANTED; if either network permission is not
		// granted, the error dialog opens.
		if(pm.checkPermission("android.permission.INTERNET", getPackageName())!=0 || pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", getPackageName())!= 0)
			permissionDialog();
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// Solid opaque green shows until continuePostInit sets a background bitmap.
		rootLayout.setBackgroundColor(0xFF007F00);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Registers the config receiver and applies the config. A notification launch forwards
	 * straight to the game and finishes, skipping all setup. Otherwise it schedules postInit if
	 * needed, clears the paused flag, and resumes sign-in when the preference says the user was
	 * signed in.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(configChangeReceiver, new IntentFilter("com.quameto.solitaires.config.changed"));
		
		applyApplicationConfiguration();
		startFromNotification = getIntent().getBooleanExtra("StartFromNotification",false);
        if (startFromNotification)
        {
            notifyBundle = getIntent().getExtras();
            startKlondike();  
            finish();
        }
		else
		{
			if(!postInitComplete)
				mHandler.postDelayed(postInit, 0);

			_isPaused = false;
			if (prefs.getBoolean("signedIn", false))
				beginUserInitiatedSignIn();
			else
				updateUi();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent arg2) {
	    super.onActivityResult(requestCode, responseCode, arg2);
	    // Only GAME_START results finish this screen; results from RC_UNUSED screens are ignored
	    // here.
	    if (requestCode == GAME_START) {
	        finish();
	    }
	}
	
	@Override
	protected void onStop()
	{
		// Dialogs are removed here so none stay attached while the activity is stopped.
		_isPaused = true;
		removeDialogs();
		mHandler.removeCallbacks(postInit);
		super.onStop();
	}	

	@Override
	protected void onPause()
	{
		_isPaused = true;
		mHandler.removeCallbacks(postInit);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(configChangeReceiver);
		super.onPause();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	final int RC_RESOLVE = 5000;
	
	/* Request code for the achievements and leaderboards screens */
	final int RC_UNUSED = 5001;

	/**
	 * Pending screen requests are dropped, and the preference is set from the client's actual
	 * connection state rather than plain false.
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
	 * Stores the signed-in state, opens any screen the user asked for, then clears both flags. An
	 * invitation id longer than 2 characters launches the game with it and finishes this screen.
	 */
	@Override
	public void onSignInSucceeded() {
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
		invite = getInvitationId();
		if (invite != null && invite.length() > 2)	{
			startKlondike();  
	        finish();
		}
	}
	
	public void showAchievementsRequested() {
		if(D.mSignedIn) {
			try {
				startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),
                        RC_UNUSED);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}			
		}
	}

	public void showLeaderboardsRequested() {
		if(D.mSignedIn) {
			try
			{
				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
                        RC_UNUSED);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}			
		}
	}

	/**
	 * The leaderboard index is (dealBy - 1), plus 4 when Vegas scoring applies. Example: dealBy
	 * "3" with Vegas gives 2 + 4 = 6, which is leaderboardDrawBy3vegas. For the "klondike" prefix
	 * the Vegas flag is scoringVegas; otherwise it is pyramidsimple. The screen opens only when
	 * score posting, timed games and scoring are all on.
	 */
	public void showCurLeaderboardRequested() {
		if(D.mSignedIn) {
			int[] scoresType = {
				R.string.leaderboardDrawBy1,R.string.leaderboardDrawBy2,R.string.leaderboardDrawBy3,R.string.leaderboardDrawBy4,
				R.string.leaderboardDrawBy1vegas,R.string.leaderboardDrawBy2vegas,R.string.leaderboardDrawBy3vegas,R.string.leaderboardDrawBy4vegas
			};
			int vCorr = 0;
	
			int _dealBy = Integer.parseInt(prefs.getString(PREFIX + "dealBy", "1"));
			boolean _isScoringVegas = prefs.getBoolean(PREFIX + "scoringVegas", false);
			boolean _isScoringOn = prefs.getBoolean(PREFIX + "scoringOn", true);
			boolean _isTimedGame = prefs.getBoolean(PREFIX + "timedGame", true);
			boolean _simpleGame = prefs.getBoolean("pyramidsimple", true);
			boolean isVegasScoring = PREFIX.equals("klondike") ? _isScoringVegas : _simpleGame;
			boolean _scoreLoop = prefs.getBoolean("scoreLoopEnabled", true);

			
			if(isVegasScoring)
				vCorr = 4;
			if (_scoreLoop && _isTimedGame && _isScoringOn)
				startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(scoresType[(_dealBy - 1) + vCorr])),
                        RC_UNUSED);
		}
	}

	
	/**
	 * Both invitation callbacks do nothing; invitations are picked up through getInvitationId
	 * after sign-in.
	 */
	@Override
	public void onInvitationReceived(Invitation arg0)
	{
	}

	@Override
	public void onInvitationRemoved(String arg0)
	{
	}

	/**
	 * Uses the last-modified time of the installed APK file; it returns null if the file is
	 * missing or any step throws.
	 */
	private Date GetApkUpdateTime(PackageManager pm, String packageName)
	{
		Date d = null;
		try
		{
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			File apk = new File(ai.sourceDir);
			if(apk.exists())
				d = new Date(apk.lastModified());
		}
		catch (Exception e) { } ;
		return d;
	}
	
	/**
	 * Reads firstInstallTime through reflection, so a platform without that field throws inside
	 * the try and the method returns null.
	 */
	private Date GetApkInstallTime(PackageManager pm, String packageName)
	{
		Date d = null;
		try
		{
			Class pmClass = PackageInfo.class;			
			Field field = pmClass.getField("firstInstallTime");

			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			long time = field.getLong(pi);
			d = new Date(time);
		}
		catch (Exception e) { } ;		
		return d;
	}

	/**
	 * A missing update time falls back to a fixed constant time, and a missing install time falls
	 * back to the update time, so both D fields are non-null afterwards.
	 */
	private void getApkTimes()
	{
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		D.apkUpdateTime = GetApkUpdateTime(pm, packageName); 
		if(D.apkUpdateTime == null)
		{
			D.apkUpdateTime = new GregorianCalendar(2008, 9, 24, 18, 45).getTime();			
		}
		D.apkInstallTime = GetApkInstallTime(pm, packageName);
		
		if(D.apkInstallTime == null)
			D.apkInstallTime = D.apkUpdateTime;
	}
}
