/*
 * Shows one settings screen, chosen by the "settings" argument, and handles what its preferences
 * trigger. After the screen's XML is inflated, its preferences are rewritten: keys with the
 * "__all" prefix become "klondike" keys, and options that the build flags rule out are removed.
 * Clicks on action keys open dialogs, pickers or other activities. Backup, restore, image pick and
 * crop come back through onActivityResult under request codes 6, 5, 2 and 4. The change listener
 * is registered in onResume and removed in onPause, and it turns each changed key into a
 * modified-state flag or a side effect. prefs, editor and rootPreference are assigned in
 * onCreatePreferences, and every later step reads them.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Maps the "settings" argument to the XML resource for that screen; a name not in the map adds
     * no resource, so the screen stays empty.
     */
    private static final Map<String, Integer> xmlMap; // key and related xml
    static {
        Map<String, Integer> map = new HashMap<>(4);
        map.put("appearance", R.xml.pref_appearance);
        map.put("gameplay", R.xml.pref_game_options);
        map.put("other", R.xml.pref_other_options);
        map.put("backup", R.xml.pref_backup_restore);
        map.put("advanced", R.xml.pref_advanced);
        xmlMap = Collections.unmodifiableMap(map);
    }

    // classes that may appear in a preferences backup file
    private static final Set<String> BACKUP_CLASSES = new HashSet<>(
            Arrays.asList("java.util.HashMap", "java.util.HashSet",
                          "java.lang.String", "java.lang.Boolean",
                          "java.lang.Number", "java.lang.Float",
                          "java.lang.Integer", "java.lang.Long"));

    /**
     * Order matters here: globals are initialized before prefs are fetched, and initPrefsStates
     * runs before processParentPreference renames keys, so lookups such as "__allstatusLineColor"
     * still match the keys as inflated.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        CardGameApplication.ensureGlobalsInitialized(getActivity());

        String screenName = getArguments().getString("settings");
        Integer resId = xmlMap.get(screenName);
        if (resId != null) {
            addPreferencesFromResource(resId);
        }
        // The up-button setup is optional; any Throwable, such as a ClassCastException when the
        // host is another activity type or a null action bar, is swallowed.
        try {
            ((AppCompatPreferenceActivity) getActivity()).getSupportActionBar()
                             .setDisplayHomeAsUpEnabled(true);
        } catch (Throwable ignored) {
        }
        prefs = CardGameApplication.getAppPrefs();
        editor = CardGameApplication.getAppPrefsEditor();
        rootPreference = getPreferenceScreen();

        // initialize states
        initPrefsStates();
        processParentPreference();

        // scroll to the requested preference, if any
        String scrollTo = getArguments().getString("scrollTo");
        if (scrollTo != null && !scrollTo.isEmpty()) {
            scrollToPreference(scrollTo);
            // The key is removed from the arguments so the scroll happens once and is not repeated
            // when the fragment is recreated with the same arguments bundle.
            getArguments().remove("scrollTo");
        }
    }

    /**
     * A key that is not on the current screen is ignored, so one call list can serve every screen.
     * The summary is replaced only when disabling with reportPowerSave set, and enabling again
     * does not restore it.
     */
    private void setEnabledPreference(String key, boolean enabled,
                                      boolean reportPowerSave) {
        Preference pref = rootPreference.findPreference(key);
        if (pref == null) {
            return;
        }
        pref.setEnabled(enabled);
        if (reportPowerSave && !enabled) {
            //noinspection ResourceType
            pref.setSummary(R.string.pref_disabledByPowerSave);
        }
    }

    /**
     * Unlike the boolean variant, this one sets the summary in both directions, so the preference
     * can be toggled back and forth as powSave changes.
     */
    private void setEnabledPreference(String key, boolean enabled,
                                      int enabledSummary) {
        Preference pref = rootPreference.findPreference(key);
        if (pref == null) {
            return;
        }
        pref.setEnabled(enabled);
        pref.setSummary((!enabled) ? R.string.pref_disabledByPowerSave
                                   : enabledSummary);
    }

    /**
     * Disables the listed preferences while power saving is on, using the value stored when the
     * screen opens.
     */
    private void initPrefsStates() {
        // dependencies on powsave preference
        boolean powsave = prefs.getBoolean("powSave", false);
        setEnabledPreference("backgrSet", !powsave, true);
        setEnabledPreference("newAnimationPref", !powsave, true);
        setEnabledPreference("freecellsuperMoves", !powsave, true);
        setEnabledPreference("statusLine", !powsave, true);
        setEnabledPreference("__allstatusLineColor", !powsave, true);

        updateOtherPowerSaveDependedPrefs(powsave);
    }

    /**
     * Also called from the change listener when powSave flips; only these two keys get live
     * updates, because their normal summary is known and can be put back.
     */
    private void updateOtherPowerSaveDependedPrefs(boolean powsave) {
        setEnabledPreference("noDim", !powsave,
                             R.string.pref_noDimSum);
        setEnabledPreference("soundOn", !powsave, R.string.pref_SoundSum);
    }

    /**
     * Returns true only for the handled action keys; a null key or any other key returns false,
     * which leaves default handling in place.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        super.onPreferenceTreeClick(preference);
        String key = preference.getKey();
        if (key == null) {
            return false;
        }
        switch (key) {
            case "defaults":
                showResetDialog();
                break;
            case "backup":
                proceedBackupPrefs();
                break;
            case "restore":
                proceedRestorePrefs();
                break;

            // start corresponding activity
            case "backgrSel":
                // The ad receiver is told about the appearance change before the picker activity
                // is started.
                AdEventReceiver.getInstance(getActivity())
                        .onChangedAppearance();
                startActivity(new Intent(CardGameApplication.getAppContext(),
                                         RecyclerBackgroundsGrid.class)
                                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case "cardset":
                AdEventReceiver.getInstance(getActivity())
                        .onChangedAppearance();
                startActivity(new Intent(CardGameApplication.getAppContext(),
                                         RecyclerCardsetGrid.class)
                                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The reset runs only after the positive button is pressed; the negative button does nothing.
     */
    private void showResetDialog() {

        // ask before resetting all settings
        new MyAlertDialogBuilder(getActivity())
                .setTitle(R.string.pref_reset_to_defaults)
                .setMessage(R.string.defaults_message)
                .setPositiveButton(R.string.yes, (dlg, num) -> clearSettings())
                .setNegativeButton(R.string.no, (dlg, num) -> {
                })
                .show();
    }

    /**
     * Wipes all preferences, marks statistics as uninitialized, deletes the files in the app's
     * files directory and then restarts, so nothing keeps the old state in memory.
     */
    private void clearSettings() {
        editor.clear();
        editor.apply();
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        Utils.deleteSilently(CardGameApplication.getAppContext()
                                                .getFilesDir()
                                                .listFiles());
        restart();
    }

    /**
     * Starts StartupV2 in a new task, then finishAffinity closes this task's activities;
     * getActivity() must be attached, or the calls fail.
     */
    public void restart() {
        Intent intent = new Intent(getActivity(), StartupV2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = getActivity();
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    /**
     * A ColorPreference gets the custom color dialog, with this fragment as its target so the
     * result comes back here. Every other type goes to the default dialog handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        ColorPreferenceDialogFragmentCompat colorDialog = null;

        if (preference instanceof ColorPreference) {
            colorDialog = ColorPreferenceDialogFragmentCompat.newInstance(
                    preference.getKey(),
                    ((ColorPreference) preference).getDefaultValue());
        }

        if (colorDialog != null) {
            colorDialog.setTargetFragment(this, 0);
            colorDialog.show(getFragmentManager(),
                             "android.support.v14.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Parallel lists of card-size labels and values, index i in one matching index i in the other;
     * they are filled in processCardsSizePreference.
     */
    ArrayList<String> entries;
    ArrayList<String> values;

    /**
     * Finds each size by its value string and removes the same index from both lists so they stay
     * aligned. A value that is not found is reported and skipped, leaving the lists unchanged.
     */
    private void removeCardSizes(int... sizesToRemove) {
        for (int removedSize : sizesToRemove) {
            int index = values.indexOf(Integer.toString(removedSize));
            if (AdWhirlUtil.NonFatalError.checkAndReportIf(index < 0)) {
                continue;
            }
            entries.remove(index);
            values.remove(index);
        }
    }

    /**
     * Builds the card-size choices the device can show and binds the spinner to the key for the
     * current orientation. Returns early when this screen has no "cardsCorrection" preference.
     */
    private void processCardsSizePreference() {
        SpinnerPreference cardsSize =
                (SpinnerPreference) rootPreference.findPreference(
                        "cardsCorrection");
        if (cardsSize == null) {
            return;
        }
        Resources res = getResources();
        entries = new ArrayList<>(
                Arrays.asList(res.getStringArray(R.array.cardSizeStrings)));
        values = new ArrayList<>(
                Arrays.asList(res.getStringArray(R.array.cardSizeValues)));
        CardsParameters cp = CardsParameters.cardsParameters;
        // For example, with size index 1 and 6 cardset sizes, -2 (1<4) and -1 (1<2) are removed
        // and +1 stays (1 is not above 3). With index 5, +1 is removed as well, since 5>3.
        final int currentSizeNum = cp.getSizeIndexByResolution();
        if (currentSizeNum < 4) {
            removeCardSizes(-2);
        }
        if (currentSizeNum < 2) {
            removeCardSizes(-1);
        }
        if (currentSizeNum > cp.getCardsetSizes() - 3) {
            removeCardSizes(1);
        }
        if (!cp.isWideScreen()) {
            removeCardSizes(2);
        }

        cardsSize.setEntries(entries.toArray(new String[0]));
        cardsSize.setEntryValues(values.toArray(new String[0]));
        // set key directly
        String key = cp.getCorrectionPrefKey();
        // The key is replaced before the initial value is set, so the stored value is read under
        // the orientation-specific key, with a default of "0".
        cardsSize.setKey(key);
        // manually pass initial values instead of scanning via
        // preferenceScreen tree
        cardsSize.onSetInitialValue(false, prefs.getString(key, "0"));
    }

    /**
     * Maps a shared key to the game's own key, for example "__allleftHanded" to
     * "klondikeleftHanded". Other keys are returned unchanged.
     */
    String processKeyPrefix(String key) {
        if (key.startsWith("__all")) {
            return key.replace("__all", "klondike");
        }
        return key;
    }

    /**
     * Walks the top-level preferences, drops the ones this build or game does not support, and
     * renames "__all" keys by removing each one and adding it again under its new key. A renamed
     * entry keeps the count unchanged. A dropped entry shrinks the count and repeats the same
     * index, because the next preference has moved into its slot.
     */
    private void processParentPreference() {
        int prefCount = rootPreference.getPreferenceCount();
        for (int i = 0; i < prefCount; i++) {
            Preference pref = rootPreference.getPreference(i);
            String key = pref.getKey();
            String newKey = null;
            if (key == null) {
                key = "";
            }
            if (key.startsWith("_")) {
                newKey = processKeyPrefix(key);
                // A key that still starts with "_" after mapping has no known prefix, so it is
                // dropped rather than shown under a raw key.
                if (newKey.startsWith("_")) { // unknown prefix
                    key = null;
                }
                // Smart tap mode is kept only when the build supports it, checked against the
                // renamed key.
                if ("klondikesmartTapMode".equals(newKey) &&
                    !BuildConfig.IsSmartModeSupported) {
                    key = null;
                }
            } else if ((key.equals("cardsBack") &&
                        !BuildConfig.IsCardBackPresent) ||
                       (key.equals("squeezing") &&
                        !BuildConfig.IsSqueezingPiles) ||
                       key.equals("freecellsuperMoves") ||
                       (key.equals("twoRowsLayout") && !D.spiderGame) ||
                       (key.equals("grayOutPiles") &&
                        !BuildConfig.IsGrayingOutPiles) ||
                       (key.equals("fineDealDisabled") &&
                        !BuildConfig.IsFineDealSupported)) {
                key = null;
            }

            // Both dropped and renamed entries leave the group; only renamed ones are added back
            // below.
            if ((key == null) || (newKey != null)) {
                rootPreference.removePreference(pref);
            }
            if (key != null) {
                // The dependency is rewritten before the preference is added back, so it points at
                // the renamed "klondike" key. Preferences that keep their key also get their
                // dependency rewritten.
                String depend = pref.getDependency();
                if (depend != null && depend.startsWith("__all")) {
                    pref.setDependency(depend.replace("__all", "klondike"));
                }
                if (newKey != null) {
                    pref.setKey(newKey);
                    rootPreference.addPreference(pref);
                }
            } else {
                --prefCount;
                --i; // need to proceed from same point
            }
        }
        // These run after the loop because they look up final keys such as "klondikesmartTapMode",
        // which exist only after renaming.
        processCardsSizePreference();
        processCardsBackPreference();
        processMoveModePreference();
    }

    /**
     * Smart tap is enabled only for a moving mode above 0; the summary is left alone. The stored
     * value must parse as an integer. The listener calls this again when the mode changes.
     */
    private void processMoveModePreference() {
        String moveMode = prefs.getString("cardsMovingMode",
                                          getString(R.string.default_moving_mode));
        setEnabledPreference("klondikesmartTapMode",
                             Integer.parseInt(moveMode) > 0, false);
    }

    private void processCardsBackPreference() {
        SpinnerPreference cardsBack =
                (SpinnerPreference) rootPreference.findPreference("cardsBack");
        if (cardsBack == null) {
            return;
        }
        // The spinner reports old and new item indexes, so processCardsBackSet can tell whether an
        // option was chosen again.
        cardsBack.setOnItemClickListener(this::processCardsBackSet);
    }

    /**
     * Builds a content URI for Quameto_Backups/klondike.prf on external storage through the app's
     * FileProvider authority. It is passed only as the picker's starting location.
     */
    private Uri calcBackupUri() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                            "/Quameto_Backups/");
        File file = new File(dir, "klondike.prf");
        return FileProvider.getUriForFile(CardGameApplication.getAppContext(),
                                          "com.quameto.android.solitaire." +
                                          "klondike.fileprovider", file);
    }

    private void proceedRestorePrefs() {
        openFile(calcBackupUri());
    }

    /**
     * Request code 6 ties the create-document result to the backup branch in onActivityResult. The
     * document title is preset to "klondike.prf", which the restore name check expects.
     */
    private void writeFile(Uri pickerInitialUri) {
        int requestCode = 6;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/bin");
        intent.putExtra(Intent.EXTRA_TITLE, "klondike.prf");

        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker before your app creates the document.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        Utils.safeStartActivityWrapper(
                () -> startActivityForResult(intent, requestCode));
    }

    /**
     * Request code 5 routes the chosen document to the restore branch; any MIME type is shown, and
     * the file name is checked after picking.
     */
    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 5);
    }

    /**
     * Copies the unique id from its own preferences file into the main preferences before saving,
     * because restore accepts a file only when it contains "PREF_UNIQUE_ID". An empty id still
     * counts, since only the key's presence is checked.
     */
    private void proceedBackupPrefs() {
        SharedPreferences sharedPrefs = CardGameApplication.getAppContext()
                                                           .getSharedPreferences(
                                                                   "PREF_UNIQUE_ID",
                                                                   Context.MODE_PRIVATE);
        editor.putString("PREF_UNIQUE_ID",
                         sharedPrefs.getString("PREF_UNIQUE_ID", ""));
        editor.apply();
        Uri pickerInitialUri = calcBackupUri();
        writeFile(pickerInitialUri);
    }

    /**
     * Returns true only if the map was written and the flush and close also succeeded; any
     * IOException is printed and yields false.
     */
    private boolean saveSharedPreferencesToFile(Uri uri) {
        ObjectOutputStream output = null;
        boolean res = false;
        try {
            output = new ObjectOutputStream(CardGameApplication.getAppContext()
                                                               .getContentResolver()
                                                               .openOutputStream(
                                                                       uri));

            // Writes the whole preferences map with Java serialization. The result becomes true
            // once writeObject succeeds, and a later flush or close failure resets it to false.
            output.writeObject(prefs.getRawPrefs().getAll());
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                res = false;
            }
        }
        return res;
    }

    /**
     * Restores preferences from a picked document and returns true only when the file passes the
     * name check, deserializes and contains "PREF_UNIQUE_ID".
     */
    @SuppressWarnings("unchecked")
    private boolean loadSharedPreferencesFromFile(Uri uri) {
        boolean res = false;

        CardGameApplication.getAppPrefsEditor();
        Cursor returnCursor =
                CardGameApplication.getAppContext().getContentResolver()
                                   .query(uri,
                                          new String[]{OpenableColumns.DISPLAY_NAME},
                                          null, null, null);
        int nameIndex = returnCursor.getColumnIndex(
                OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        // The display name must begin with "klondike.prf", so names like "klondike.prf (1)" are
        // accepted too. Any other name shows a toast and returns false before the file is opened.
        if (name.isEmpty() || !name.startsWith("klondike.prf")) {
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.wrongFileSelected);
            return false;
        }

        ObjectInputStream inputStream = null;
        InputStream fis = null;
        try {
            fis =
                    CardGameApplication.getAppContext().getContentResolver()
                                       .openInputStream(uri);
            inputStream = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Only the listed classes may be deserialized; anything else throws
                    // InvalidClassException, which the catch below turns into a false result.
                    if (!BACKUP_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                                        "Unexpected class in preferences backup");
                    }
                    return super.resolveClass(desc);
                }
            };

            Map<String, ?> entries = (Map<String, ?>) inputStream.readObject();
            if (entries.containsKey("PREF_UNIQUE_ID")) {
                // should be our file
                editor.clear();
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    Object v = entry.getValue();
                    String key = entry.getKey();

                    // Accepted types are booleans (except "LCards"), floats, integers, longs and
                    // strings, except keys starting with "GameState_". Other values, such as sets,
                    // are not restored.
                    if ((v instanceof Boolean) && !key.equals("LCards")) {
                        // the LCards flag is not restored from the backup
                        editor.putBoolean(key, (Boolean) v);
                    } else if (v instanceof Float) {
                        editor.putFloat(key, (Float) v);
                    } else if (v instanceof Integer) {
                        editor.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        editor.putLong(key, (Long) v);
                    } else if ((v instanceof String) &&
                               !key.startsWith("GameState_")) {
                        editor.putString(key, ((String) v));
                    }
                }
                editor.apply();
                res = true;
            }
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the ObjectInputStream also closes the stream it wraps; fis is closed
            // directly only when the wrapper was never created.
            try {
                if (inputStream != null) {
                    inputStream.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result is ignored for every request code, including the crop
        // result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 6:
                Uri uri = data.getData();
                // After a successful backup, the restore entry is enabled, if this screen has one.
                if (saveSharedPreferencesToFile(uri)) {
                    Toast.makeText(getActivity(), R.string.BackedUpOK,
                                   Toast.LENGTH_LONG).show();
                    Preference restorePreference =
                            findPreference("restore");
                    if (restorePreference != null) {
                        restorePreference.setEnabled(true);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.BackUpError,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                Uri restoreUri = data.getData();
                if (loadSharedPreferencesFromFile(restoreUri)) {
                    Toast.makeText(getActivity(), R.string.RestoredOK,
                                   Toast.LENGTH_LONG).show();
                    // keep the stored unique id in line with the restored settings
                    if (!prefs.contains("PREF_UNIQUE_ID")) {
                        // Returning here skips the statistics reset and the modified-state flag
                        // below; since a successful restore requires the key, this path is
                        // normally not taken.
                        return;
                    }
                    CardGameApplication.getAppContext()
                                       .getSharedPreferences("PREF_UNIQUE_ID",
                                                             Context.MODE_PRIVATE)
                                       .edit().putString("PREF_UNIQUE_ID",
                                                         prefs.getString(
                                                                 "PREF_UNIQUE_ID",
                                                                 ""))
                                       .apply();

                } else {
                    Toast.makeText(CardGameApplication.getAppContext(),
                                   R.string.RestoreError, Toast.LENGTH_LONG)
                         .show();
                }
                // Runs after a restore that kept the id and also after a failed one, so statistics
                // are rebuilt in both cases.
                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                CardGameApplication.setModifiedState(449);
                break;
            // Result of the gallery pick started by processCardsBackSet: the image goes to
            // CropImage with the device's largest card size as output size and aspect ratio. The
            // cropped file is written to customCardsBackFileName.
            case 2:
                Uri selectedImageUri = null;
                if (data != null) {
                    selectedImageUri = data.getData();
                }
                Point max = new Point();
                CardsParameters cardsParameters = CardsParameters.cardsParameters;
                cardsParameters.getMaxCardDimensionForDevice(max);
                int cardWidth = max.x;
                int cardHeight = max.y;
                String pathToCropImage =
                        cardsParameters.customCardsBackFileName;
                if (selectedImageUri != null) {
                    Intent cropIntent = new Intent(getActivity(),
                                                   CropImage.class);
                    cropIntent.putExtra("imageUri", selectedImageUri);
                    cropIntent.putExtra("outputX", cardWidth);
                    cropIntent.putExtra("aspectX", cardWidth);
                    cropIntent.putExtra("outputY", cardHeight);
                    cropIntent.putExtra("aspectY", cardHeight);
                    cropIntent.putExtra("quality", 100);
                    cropIntent.putExtra("scaleUpIfNeeded", true);
                    cropIntent.putExtra("scale", true);
                    cropIntent.putExtra("return-data", false);
                    cropIntent.putExtra("output", pathToCropImage);
                    startActivityForResult(cropIntent, 4);

                } else {
                    // No URI came back, so the user is told the external picker failed and no crop
                    // starts.
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.externalIntentError);
                }

                break;
            case 4:
                // The crop finished, so the same card-back change flag is set that choosing a
                // random back uses.
                CardGameApplication.setModifiedState(16);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed and removed in onPause, so
        // changes made elsewhere meanwhile do not reach it.
        getPreferenceManager().getSharedPreferences()
                              .registerOnSharedPreferenceChangeListener(
                                      this);
        TwoStatePreference extractColorsPreference =
                (SwitchPreference) findPreference(
                        "extractColorsFromBackground");
        if (extractColorsPreference != null) {
            // The switch is refreshed from the stored value, so a change made while the fragment
            // was paused shows up.
            extractColorsPreference.setChecked(
                    prefs.getBoolean("extractColorsFromBackground", false));
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                              .unregisterOnSharedPreferenceChangeListener(
                                      this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Flag 64 is set for every change, even before the null check; newer Android versions
        // report a null key when preferences are cleared.
        CardGameApplication.setModifiedState(64);

        if (key == null) {
            return;
        }

        CardsParameters cp = CardsParameters.cardsParameters;
        switch (key) {
            case "powSave":
                boolean powsave = sharedPreferences.getBoolean("powSave", false);
                // After updating the power-save-dependent preferences, execution falls through to
                // reapply the color theme, because power saving affects the background.
                updateOtherPowerSaveDependedPrefs(powsave);
                // fall through
            case "extractColorsFromBackground":
            case "backgrSet":
                Utils.applyNewColorTheme();
                break;
            case "enlargeMenuButton":
            case "menuCl":
            case "menuFullScreenSlide":
            case "menuExperimentsButton":
            case "forceMenuButtonL":
                CardGameApplication.setModifiedState(1024);
                break;
            case "volDown4AD":
                SharedPreferences.Editor adPrefs =
                        AdWhirlManager.getPrefsEditor();
                // If the ad library has no editor, the method returns; the new value is not
                // mirrored and the switch is left.
                if (adPrefs == null) {
                    return;
                }
                // Mirrors the main preference into the ad library's own preferences, with true as
                // the default.
                adPrefs.putBoolean("volDown4AD",
                                   prefs.getBoolean("volDown4AD",
                                                    true));
                adPrefs.apply();
                break;
            case "cardsMovingMode":
                processMoveModePreference();
                break;
            case "newAnimationPref":
                // The stored value, "2" by default, is parsed as an index into the animation names
                // used for analytics.
                String newAnimation =
                        sharedPreferences.getString("newAnimationPref", "2");
                Utils.logAppItemSelected("Animation selected",
                                         AnalyticsUtils.animations.get(
                                                 Integer.parseInt(
                                                         newAnimation)));
                break;
            case "keybMode":
                CardGameApplication.setModifiedState(128);
                break;
            case "klondikeleftHanded":
                // A left-handed change sets flag 1024 and then falls through to also set flag 32,
                // as the pile options do.
                CardGameApplication.setModifiedState(1024);
                // fall through
            case "squeezing":
            case "grayOutPiles":
                CardGameApplication.setModifiedState(32);
                break;
            case "twoRowsLayout":
                // A layout change sets flag 1 and then goes through the same card-size handling,
                // because a two-row layout changes card metrics.
                CardGameApplication.setModifiedState(1);
                // fall through
            case "cardsCorrection":
            case "cardsVCorrection":
                Utils.logAppItemSelected("Cards Size selected",
                                         AnalyticsUtils.cardsSizes.get(
                                                 cp.loadSizeShiftForOrientation()));
                CardGameApplication.setModifiedState(4);
                cp.updateCardsMetrics();
                CardsetProvider.updateCurrentCardset(getActivity(), null);
                break;
            case "klondiketimedGame":
            case "klondikemaxTime":
            case "klondikescoringOn":
                // These options only tell the user they cannot be applied yet; the toast is not
                // shown while tests run.
                if (!AdWhirlUtil.isRunningTest()) {
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.cantApply);
                }
                break;
            case "klondikereviewRequestEnable":
                DrivenReviewsModel drivenReviews =
                        DrivenReviewsModel.drivenReviewsModel;
                // A user action is reported only when no review request is showing and requests
                // are allowed.
                if (!drivenReviews.getReviewRequestVisibility() &&
                    drivenReviews.isReviewRequestAllowed()) {
                    drivenReviews.reportUserAction(getActivity(), 2);
                }
                break;
            case "klondikeborderColor":
                RuntimeColoring.runtimeColoring.initColors();
                break;
        }
    }

    /**
     * Item 0 opens the card-back grid, 1 selects a random back and 2 picks a gallery image to
     * crop. The rndCardBack flag is written to match, and any other index only calls apply.
     */
    private void processCardsBackSet(int oldItemId, int itemId) {
        Utils.logAppItemSelected("Cards back type selected",
                                 AnalyticsUtils.cardBacksType.get(itemId));
        // Picking random again while it is already set writes nothing and sets no flag.
        if ((oldItemId == itemId) && (itemId == 1)) {
            return; //rand is already set
        }

        switch (itemId) {
            case 0: {
                editor.putBoolean("rndCardBack", false);
                Intent intent2 = new Intent(getActivity(),
                                            RecyclerCardBacks.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                 Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                 Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent2);
                break;
            }
            case 1: {
                editor.putBoolean("rndCardBack", true);
                CardGameApplication.setModifiedState(16);
                break;
            }
            case 2:
                editor.putBoolean("rndCardBack", false);
                // Select image from gallery
                Intent intent = new Intent(Intent.ACTION_PICK,
                                           MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                int Result = 2;
                Utils.safeStartActivityWrapper(
                        () -> startActivityForResult(intent, Result));
        }
        // Commits the rndCardBack value chosen above; the activities this method starts may still
        // be running.
        editor.apply();
    }

    /**
     * The app-wide preferences wrapper and its shared editor; writes through editor take effect
     * only when apply is called.
     */
    private CardGameApplication.SolitairePreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * The inflated preference screen. Keys are looked up, removed and added back through it.
     */
    private PreferenceGroup rootPreference;
}
