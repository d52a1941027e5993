/*
 * Settings screen for one card-game variant. It loads a shared preference layout and rewrites its
 * keys so each variant keeps its own values under a prefix taken from the launching intent. It
 * also drops entries that do not apply, such as game level without a statistics asset, orientation
 * on low-density screens, and card backs when none are present. Clicks open other activities, show
 * a numbered-deal dialog, or back up and restore the whole SharedPreferences map as a serialized
 * file on external storage. Changing the card size saves the correction and starts a download of
 * the matching cardset.
 */
package com.quameto.android.solitaire.klondike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

public class Preferences_ad extends PreferenceActivity
{
    /**
     * Request code passed to startActivityForResult when download() starts the download activity.
     */
    private static final int REQUEST_DOWNLOAD = 15085;
	/**
	 * Default shared preferences and one editor kept for the activity's lifetime; download() and
	 * the numbered-deal dialog commit through this editor, while the restore path uses its own
	 * local editor.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	CardsParameters cp;
	/**
	 * _prefix is the "PREFIX" extra, or "EMPTY" when absent; _fullPrefix is "_" plus that prefix
	 * and matches layout keys meant for this variant only.
	 */
	String _prefix, _fullPrefix;
	boolean _isFreeCellCardset;
	boolean errors;
	boolean downloadOnly;
	/**
	 * Card size correction last picked in the size list, as an entry value string such as "-1",
	 * "0" or "1"; download() parses it.
	 */
	String _newValue = "0";
	
	/**
	 * Ids handed to showDialog and built by onCreateDialog.
	 */
	private static final int NUMBERED_GAME_DIALOG = 7,
							 DIALOG_DOWNLOAD = 8;
	
	/**
	 * Screen size from the intent, defaulting to 480 by 320; width greater than height selects the
	 * landscape key "cardsCorrection", otherwise "cardsVCorrection".
	 */
	int SCREEN_WIDTH, SCREEN_HEIGHT;
    private long _seed;
	
	/**
	 * Created with the activity, so posted runnables run on its thread; used to delay game-level
	 * updates.
	 */
	Handler mHandler = new Handler();
	/**
	 * Marks layout keys shared by all variants; processParentPreference swaps it for _prefix, so
	 * with prefix "klondike" the key "__allgameLevel" becomes "klondikegameLevel".
	 */
	final static String PREFIX_ALL = "__all";

	/**
	 * Shows the downloading message as a long toast whenever it is posted or run.
	 */
	private final Runnable _showDownloadToast = new Runnable()
	{
		public void run()
		{
			Toast.makeText(Preferences_ad.this, R.string.downloading, Toast.LENGTH_LONG).show();
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be inflated before any findPreference call below.
		addPreferencesFromResource(R.xml.prefs_ad);

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		_prefix = getIntent().getStringExtra("PREFIX");
		if(_prefix == null)
		{
			_prefix = "EMPTY";
		}
		_fullPrefix = "_" + _prefix;

		PreferenceScreen ps_opt = (PreferenceScreen) findPreference("ps_opt");

		// Для вариантов, задающих уровень игры, проверим что есть файл статистики
		AssetManager am = getResources().getAssets();
		// At this point keys still carry the "__all" form, because renaming happens later in
		// processParentPreference. The game-level list is kept only if a statistics asset exists
		// for deal-by 1 with variant 0 or 1. For example, prefix "klondike" probes
		// "STAT/klondike-1-0.zip" and then "STAT/klondike-1-1.zip".
		try
		{
			// Проверим 0 версию
			am.open("STAT/" + _prefix + "-1-0.zip").close();
		}
		catch (IOException e)
		{
			try
			{
				// Проверим 1 версию
				am.open("STAT/" + _prefix + "-1-1.zip").close();
			}
			catch (IOException ex)
			{
				// Удаляем, если файл отсутствует ни в одной версии
				ListPreference lpGameLevel = (ListPreference) findPreference(PREFIX_ALL + "gameLevel");
				if (lpGameLevel != null)
					ps_opt.removePreference(lpGameLevel);
			}
		}

		PreferenceScreen ps_app = (PreferenceScreen) findPreference("ps_app");
		
		// On screens with density below 1.0, the orientation choice is removed from the
		// application screen.
		if(metrics.density < 1.0f)
		{
			ListPreference lp0 = (ListPreference) findPreference(PREFIX_ALL + "screenOrientation");
			ps_app.removePreference(lp0);
		}
		
		Intent intent = getIntent();
		SCREEN_WIDTH = intent.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = intent.getIntExtra("SCREEN_HEIGHT", 320);
		_isFreeCellCardset = intent.getBooleanExtra("IS_FREECELL", false);

		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
		
    	// When storage is mounted, the backup folder is created if missing, and restore is enabled
    	// only if a backup file for this prefix already exists.
    	String backup = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quameto_Backups/";
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		if(!(new File(backup)).exists())
    		{
    			(new File(backup)).mkdirs();
    		}
    		if((new File(backup + "/" + _prefix + ".prf")).exists())
    		{
    			Preference p = findPreference("restore");
    			if(p != null)
    			{
    				p.setEnabled(true);
    			}
    		}
    	}
    	// Backup is enabled regardless of storage state; the click handler checks the mount state
    	// itself.
    	Preference p = findPreference("backup");
    	if(p != null)
    	{
			p.setEnabled(true);
    	}

		// The resolution index decides which size corrections are offered. For example, index 1
		// offers Normal "0" and Larger "1", while index 20 offers "-2", "-1" and "0". Indexes 4
		// through 15 keep the entries from the layout.
		ListPreference lp = (ListPreference) findPreference("cardsCorrection");
		if(cp.getResolutionIndex() < 2)
		{
			lp.setEntries(new String[]{getString(R.string.pref_CardsetSizeNormal), getString(R.string.pref_CardsetSizeLarger)});
			lp.setEntryValues(new String[]{"0","1"});
		}
		else if(cp.getResolutionIndex() < 4)
		{
			lp.setEntries(new String[]{getString(R.string.pref_CardsetSizeSmaller), getString(R.string.pref_CardsetSizeNormal), getString(R.string.pref_CardsetSizeLarger)});
			lp.setEntryValues(new String[]{"-1","0","1"});
		}
		else if(cp.getResolutionIndex() > 15)
		{
			lp.setEntries(new String[]{getString(R.string.pref_CardsetSizeSmallest), getString(R.string.pref_CardsetSizeSmaller), getString(R.string.pref_CardsetSizeNormal)});
			lp.setEntryValues(new String[]{"-2", "-1","0"});
		}		
		// Portrait and landscape keep separate corrections, so the list is rekeyed by orientation
		// and its shown value is then read from that key with "0" as the default.
		lp.setKey(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection");
		lp.setValue(prefs.getString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", "0"));
		// Besides starting the download, returning true lets the list store the new value under
		// its current key.
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				_newValue = (String) newValue;
				download();
				return true;
			}
		});

		// This must run after the removals above, which look up keys in their "__all" form, and
		// before updateGameLevelPref and setListeners, which look up the renamed prefixed keys.
		processParentPreference(getPreferenceScreen());

		updateGameLevelPref();
		setListeners();
	}

    // Переименование и удаление настроек для вариантов.
	// Все предпочтения начиная с "__all" - относятся ко всем вариантам.
	// и переименовываются группировкой в соответствии с именем варианта.
	// Префиксы _xxx нужны для того, чтобы удалить не нужные группы.
    void processParentPreference(PreferenceGroup pg)
    {
        // Walks children by index. Removing an item shifts the later ones down, so the index is
        // decremented only when an item is dropped for good. A renamed item is removed and
        // re-added with its new key, and the loop simply moves on.
        for (int i = 0; i < pg.getPreferenceCount(); i++)
        {
            Preference p = pg.getPreference(i);
            String key = p.getKey();
            // A null key becomes empty, so keyless items such as categories are kept and searched
            // recursively.
            if (key == null) key = "";
            String newKey = null;

            // For prefix "klondike", "__allX" becomes "klondikeX", "_klondikeX" becomes
            // "klondikeX", and "_otherX" is dropped.
            if (key.startsWith("_"))
            {
                if (key.startsWith(PREFIX_ALL))
                    newKey = key.replace(PREFIX_ALL, _prefix);
                else if (key.startsWith(_fullPrefix))
                    newKey = key.replace(_fullPrefix, _prefix);
                else
                    key = null; // Удаляем ненужные настройки
            }
			else if(key.equals("cardsBack") && !getIntent().getBooleanExtra("BACKS_PRESENT", false))
			{
				// The card-backs entry stays only when the intent's BACKS_PRESENT extra is true.
				key = null;
			}

			// Удаляем как остатки предыдущей обработки, так и 
			// настройки управляемые префиксами.
            if (key == null || newKey != null)
                pg.removePreference(p);

            if (key != null)
            {
                // Переделко настройки, зависящие от варианта или предпочтения управляемые префиксами.
                String dependKey = p.getDependency();
                // Dependencies on shared "__all" keys are pointed at the renamed key. This happens
                // before the re-add below, so the item attaches with the right dependency.
                if (dependKey != null && dependKey.startsWith(PREFIX_ALL))
                    p.setDependency(dependKey.replace(PREFIX_ALL, _prefix));

                if (newKey != null)
                {
                    p.setKey(newKey);
                    pg.addPreference(p);
                }
                // Nested groups and screens get the same treatment.
                if (p instanceof PreferenceGroup)
                    processParentPreference((PreferenceGroup) p); // рекурсия
            }
            else
                i--; // Сдвиг индекса, если был удален элемент
        }
    }

    /**
     * Each of the four options that affect game-level availability schedules updateGameLevelPref
     * 100 ms later. The change listener runs before the new value is saved, so reading prefs at
     * once would see the old value. Options missing from the screen are skipped.
     */
    void setListeners()
	{
		// Обновим возможности по выбору уровня игры (gameLevel).
		CheckBoxPreference cbpScoringVegas = (CheckBoxPreference) findPreference(_prefix + "scoringVegas");
		if (cbpScoringVegas != null)
			cbpScoringVegas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					mHandler.postDelayed(updateGameLevelPref, 100);
					return true;
				}
			});
		CheckBoxPreference cbpPyramidSimple = (CheckBoxPreference) findPreference("pyramidsimple");
		if (cbpPyramidSimple != null)
			cbpPyramidSimple.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					mHandler.postDelayed(updateGameLevelPref, 100);
					return true;
				}
			});
		CheckBoxPreference cbpIncSeed = (CheckBoxPreference) findPreference(_prefix + "incSeed");
		if (cbpIncSeed != null)
			cbpIncSeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					mHandler.postDelayed(updateGameLevelPref, 100);
					return true;
				}
			});
		ListPreference lpDealBy = (ListPreference) findPreference(_prefix + "dealBy");
		if (lpDealBy != null)
			lpDealBy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					mHandler.postDelayed(updateGameLevelPref, 100);
					return true;
				}
			});
	}

	/**
	 * Wraps updateGameLevelPref so it can be posted to mHandler.
	 */
	final Runnable updateGameLevelPref = new Runnable()
	{
		public void run()
		{
			updateGameLevelPref();
		}
	};

	/**
	 * Enables the game-level list only when incSeed is off and a statistics asset exists for the
	 * current deal-by and variant. With prefix "klondike", dealBy "3" and Vegas scoring on, it
	 * probes "STAT/klondike-3-1.zip". Any open failure disables the list.
	 */
	void updateGameLevelPref()
	{
		// Уровень игры доступен только без нумерованных раздач
		// и при наличии соответствующего файла статистики.
		boolean numberedGameMode = !prefs.getBoolean(_prefix + "incSeed", false);

		if (numberedGameMode)
		{
			String dealBy = prefs.getString(_prefix + "dealBy", "1");
			// Klondike takes its variant digit from scoringVegas, which defaults to false; every
			// other prefix uses pyramidsimple, which defaults to true.
			String variant = _prefix.equals("klondike")
					? prefs.getBoolean(_prefix + "scoringVegas", false) ? "1" : "0"
					: prefs.getBoolean(_prefix + "pyramidsimple", true) ? "1" : "0";

			AssetManager am = getResources().getAssets();
			try
			{
				am.open(String.format("STAT/%s-%s-%s.zip", _prefix, dealBy, variant)).close();
			}
			catch (IOException e)
			{
				numberedGameMode = false;
			}
		}

		ListPreference lpGameLevel = (ListPreference) findPreference(_prefix + "gameLevel");
		if (lpGameLevel != null)
			lpGameLevel.setEnabled(numberedGameMode);
	}

    protected void onStop()
    {
    	super.onStop();
    }

    protected void finalize()
    {
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Progress dialog for downloads; it cannot be cancelled and shows no percentage.
			case DIALOG_DOWNLOAD:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.downloading));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				dialog = pd;
				break;
			case NUMBERED_GAME_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);

				final View numbered_game_dialog_view = LayoutInflater.from(this).inflate(R.layout.dealnum, null);
				final EditText numberEdit = (EditText) numbered_game_dialog_view.findViewById(R.id.number_edit);
                // The stored seed is one less than the number shown. Setting 5 stores 4, and the
                // next opening shows 4 % 99999 + 1 = 5, so values 1 through 99999 survive the
                // round trip.
                _seed = prefs.getLong(_prefix + "seed", 1);
                // Ограничим диапазон для большей удобочитаемости: 1..99999
                final int s = (int) (Math.abs(_seed) % 99999) + 1;
				numberEdit.setText(Integer.toString(s));
				dialog = new AlertDialog.Builder(Preferences_ad.this).setIcon(R.drawable.icon).setTitle(getTitle())
						.setView(numbered_game_dialog_view).setMessage(getString(R.string.incPres))
						.setNeutralButton(getString(R.string.set), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								int i = 0;
								/* User clicked Set button */
								String str = numberEdit.getText().toString();
								try
								{
									// Unparsable text leaves i at 0, so -1 is stored, and the
									// dialog later shows |-1| % 99999 + 1 = 2.
									i = Integer.parseInt(str);
								}
								catch (Exception e)
								{
									// Не парсится? Нет проблем - берём номер 0.
								}
								_seed = i;
								editor.putLong(_prefix + "seed", _seed - 1);
								editor.commit();
								// Removing the dialog rather than dismissing it makes the next
								// showDialog rebuild it and reload the stored seed.
								removeDialog(NUMBERED_GAME_DIALOG);
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								/* User clicked Cancel button */
								removeDialog(NUMBERED_GAME_DIALOG);
							}
						}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    // Обработчик пунктов экрана настроек
    public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference p)
    {
        // Returns true for keys handled here. Unmatched or null keys return false, leaving the
        // click to the framework's own handling, such as opening a nested screen.
        boolean result = false;
        String key = p.getKey();
        if (key == null) return result;
        Intent intent;

        if (key.equals("cardset"))
        {
            intent = new Intent(Preferences_ad.this, CardsetGrid.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("IS_FREECELL", _isFreeCellCardset);
            intent.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
            intent.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
            startActivity(intent);
            result = true;
        }
        else if (key.equals("cardsBack"))
        {
            intent = new Intent(Preferences_ad.this, CustomBacks.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("PREFIX", _prefix);
            intent.putExtra("IS_FREECELL", _isFreeCellCardset);
            intent.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
            intent.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
            startActivity(intent);
            result = true;
        }
        else if (key.equals("hiscore"))
        {
            Intent i = new Intent(Preferences_ad.this, HighScoreTable.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("CGARun", getIntent().getBooleanExtra("CGARun", false));
            i.putExtra("PREFIX", _prefix);
            startActivity(i);
            result = true;
        }
        else if (key.equals("dressMode"))
        {
            // Closes settings and shows the mode hint as a toast.
            finish();
            Toast.makeText(Preferences_ad.this, R.string.dressMode, Toast.LENGTH_SHORT).show();
            result = true;
        }
        else if (key.equals("backgrSet"))
        {
            Intent i = new Intent(Preferences_ad.this, BackgroundSettings.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("PREFIX", _prefix);
            startActivity(i);
            result = true;
        }
        else if (key.equals("statusLineColor"))
        {
            Intent i = new Intent(Preferences_ad.this, ColorPickerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("prefId", _prefix + "statusLineColor");
            i.putExtra("defColor", 0xfffff000);
            startActivity(i);
            result = true;
        }
        else if (key.equals("borderColor"))
        {
            Intent i = new Intent(Preferences_ad.this, ColorPickerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("prefId", _prefix + "borderColor");
            i.putExtra("defColor", 0xffa0e00b);
            startActivity(i);
            result = true;
        }
        else if (key.equals(_prefix + "incSeed"))
        {
            // The checkbox has already toggled and saved its state when this click arrives, so the
            // seed dialog opens only when incSeed was just switched on.
            if (prefs.getBoolean(_prefix + "incSeed", false))
            {
                showDialog(NUMBERED_GAME_DIALOG);
            }
            result = true;
        }
        else if (key.equals("shop"))
        {
            intent = new Intent(Preferences_ad.this, ShopActivity.class);
            intent.putExtra("prefix", _prefix);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            result = true;
        }
        else if (key.equals("backup"))
        {
            // Each variant has its own backup file, named after the prefix, in the backup folder.
            String backup = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quameto_Backups/" + _prefix + ".prf";
            boolean writeok = false;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                writeok = saveSharedPreferencesToFile(new File(backup));
            }
            if (writeok)
            {
                Toast.makeText(Preferences_ad.this, R.string.BackedUpOK, Toast.LENGTH_LONG).show();
                // A successful write makes restore available without reopening the screen.
                Preference p1 = findPreference("restore");

                if (p1 != null)
                    p1.setEnabled(true);

            }
            else
                Toast.makeText(Preferences_ad.this, R.string.BackUpError, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (key.equals("restore"))
        {
            String backup = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Quameto_Backups/" + _prefix + ".prf";
            boolean readok = false;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // A failed read or an unmounted card leaves preferences unchanged and shows the
                // error toast.
                readok = loadSharedPreferencesFromFile(new File(backup));
            }
            if (readok)
                Toast.makeText(Preferences_ad.this, R.string.RestoredOK, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(Preferences_ad.this, R.string.RestoreError, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (key.equals("backupmenu"))
        {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                Toast.makeText(Preferences_ad.this, R.string.SDError, Toast.LENGTH_LONG).show();
            }
            result = true;
        }
        return result;
    }
    
    private boolean loadSharedPreferencesFromFile(File src)
    {
        // Restores preferences from a file written by saveSharedPreferencesToFile. It returns true
        // only after the replacement set has been committed, and false on any read, class or
        // format error.
        boolean res = false;
        ObjectInputStream input = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(src);
            // Class resolution is limited to the names accepted by isPreferencesBackupClass. Any
            // other class throws InvalidClassException, an IOException, which is caught below and
            // makes the restore return false.
            input = new ObjectInputStream(fis)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if (!isPreferencesBackupClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                    return super.resolveClass(desc);
                }
            };
            // The clear is only queued on the editor and takes effect at the commit below. If
            // reading fails first, nothing is committed here, and the local editor holding the
            // pending clear is discarded.
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            @SuppressWarnings("unchecked")
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet())
            {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Boolean entries under "LCards" are not restored. Set values, and any other type
                // without a branch here, are also left out after the clear.
                if (v instanceof Boolean && !"LCards".equals(key))
                    editor.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float)
                    editor.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer)
                    editor.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long)
                    editor.putLong(key, ((Long) v).longValue());
                else if (v instanceof String)
                    editor.putString(key, ((String) v));
            }
            editor.commit();
            res = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closing the object stream also closes the file stream it wraps. If the object
                // stream was never built, for example because the header could not be read, only
                // the file stream is closed.
                if (input != null)
                {
                    input.close();
                }
                else if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return res;
    }

    private static boolean isPreferencesBackupClass(String name)
    {
        // Accepts the map class that getAll returns, string sets, and the boxed value types.
        // Number is listed because it is the serialized superclass of Integer, Float and Long, and
        // it must resolve too.
        return name.equals("java.util.HashMap")
                || name.equals("java.util.HashSet")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Number")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Float")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Long");
    }

    private boolean saveSharedPreferencesToFile(File dst)
    {
        // Writes the map from prefs.getAll as a single serialized object. It returns true only if
        // the write, flush and close all succeed.
        boolean res = false;
        ObjectOutputStream output = null;
        try
        {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            output.writeObject(prefs.getAll());
            res = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {

                if (output != null)
                {
                    // Flushing before close makes sure buffered object data reaches the file. A
                    // failure here resets the result to false.
                    output.flush();
                    output.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                res = false;
            }
        }
        return res;
   }
    
	public void download()
	{
		// _newValue comes from the list's entry values, so it parses as a small signed integer
		// such as -1.
		int i = Integer.parseInt(_newValue);
		// Stores the correction under the orientation key: in landscape, picking "1" stores
		// cardsCorrection = "1".
		editor.putString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", _newValue);
		editor.commit();

		String strCardsetName = cp.getCardsetFileName(i); 
		int iCardsSize = cp.getCorrectedIndex(i);
		// The stored cardset index, default 0, together with the correction chooses the URL; the
		// name and size index depend only on the correction.
		int cardsetIndex = prefs.getInt("cardset", 0);
		String url = cp.getCardsetFileURL(i, cardsetIndex);  
		
		// Download and extract.
		Intent intent = new Intent(this, DownloadFile.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("CARDSET_NAME", strCardsetName);
		intent.putExtra("URL", url);
		intent.putExtra("CARDS_SIZE", iCardsSize);
		intent.putExtra("PREFIX", _prefix);
		
		// The download activity receives the cardset name, URL, size index and prefix, and is
		// started for a result under REQUEST_DOWNLOAD.
		startActivityForResult(intent, REQUEST_DOWNLOAD);
	}
    
	@Override 
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Scans the hosts file for a line containing "admob" only when isAmazon is true. Any error
	 * while opening or reading is swallowed and gives false. Returning from inside the loop still
	 * runs the finally block that closes the reader.
	 */
	public static boolean isAdBlockerPresent(boolean isAmazon)
	{
		if(isAmazon)
		{
			// Test if AdBlocker installed
			BufferedReader rdr = null;
			try
			{
				rdr = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
				String line;
				while ((line = rdr.readLine()) != null)
				{
					if(line.contains("admob"))
					{
						return true;
					}
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					if(rdr != null)
					{
						rdr.close();
						rdr = null;
					}
				}
				catch (IOException e)
				{
				}
			}
		}
		// Reached when isAmazon is false, when no line matches, or after a read error.
		return false;
	}
}
