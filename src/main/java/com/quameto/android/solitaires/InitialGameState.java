/*
 * Holds one deal's settings (seed, Vegas scoring, deal-by count, pyramid simple flag, preset mode
 * and 1–5 difficulty) and moves them to and from the app's shared preferences. loadParams reads
 * every field. A missing or unreadable preset name falls back to LEGACY, which runs
 * migratePresetModesFromLegacy to turn the legacy level keys into a preset mode and difficulty.
 * storeParams writes the fields back, and presetMode must be non-null by then because its name is
 * stored.
 */
package com.quameto.android.solitaires;

import android.content.SharedPreferences;

import com.adwhirl.util.AdWhirlUtil;

public class InitialGameState {
    public long seed;
    public boolean isVegas;
    public int dealBy;
    public boolean pyramidSimple;
    PresetMode presetMode;
    /** 1-5 difficulty level within mode. */
    public int difficultyLevel;

    /**
     * Reads the legacy klondikegameLevel and klondikeincSeed prefs, maps them to
     * presetMode and difficultyLevel, puts the new keys and removes the old ones.
     */
    public int migratePresetModesFromLegacy() {
        CardGameApplication.SolitairePreferences settings = CardGameApplication.getAppPrefs();
        String klondikeLevelStr = settings.getString("klondikegameLevel", Integer.toString(3));
        // The legacy level is stored as a string and defaults to "3".
        int gameLevel = Integer.parseInt(klondikeLevelStr);
        boolean incSeed = settings.getBoolean("klondikeincSeed", false);

        SharedPreferences.Editor prefsEdit = CardGameApplication.getAppPrefsEditor();
        prefsEdit.remove("klondikegameLevel");
        prefsEdit.remove("klondikeincSeed");
        prefsEdit.apply();

        // Level 0 means random and 6 means custom, and both get difficulty 3. Any other level
        // becomes the difficulty directly. An incremental-seed flag takes precedence and leaves
        // difficultyLevel unchanged, so on a fresh object it returns 0, which loadParams then
        // replaces with 3.
        boolean isRandomLevel = (gameLevel == 0);
        boolean isCustomLevel = (gameLevel == 6);

        if (incSeed) {
            presetMode = PresetMode.INCREMENTAL;
        } else if (isRandomLevel) {
            presetMode = PresetMode.RANDOM;
            difficultyLevel = 3;
        } else if (isCustomLevel) {
            presetMode = PresetMode.CUSTOM;
            difficultyLevel = 3;
        } else {
            presetMode = PresetMode.DIFFICULTY;
            difficultyLevel = gameLevel;
        }

        prefsEdit.putString("presetMode", presetMode.name());
        prefsEdit.putInt("difficultyLevel1To5", difficultyLevel);

        return difficultyLevel;
    }

    /** Enforce RANDOM mode; writes prefs immediately. */
    public void enforceRandomPresetMode() {
        // Unlike migration, this writes the preset name and applies it in the same call.
        presetMode = PresetMode.RANDOM;
        SharedPreferences.Editor prefsEdit = CardGameApplication.getAppPrefsEditor();
        prefsEdit.putString("presetMode", presetMode.name());
        prefsEdit.apply();
    }

    public void storeParams(boolean saveSeed) {
        SharedPreferences.Editor prefsEdit = CardGameApplication.getAppPrefsEditor();
        // dealBy is stored as a string because loadParams reads it back with Integer.parseInt.
        prefsEdit.putString("klondikedealBy", Integer.toString(this.dealBy));
        prefsEdit.putString("presetMode", this.presetMode.name());
        prefsEdit.putInt("difficultyLevel1To5", this.difficultyLevel);
        prefsEdit.putBoolean("klondikescoringVegas", this.isVegas);
        if (D.pyramidGame) {
            prefsEdit.putBoolean("pyramidsimple", this.pyramidSimple);
        }
        if (saveSeed) {
            prefsEdit.putLong("klondikeseed", this.seed);
        } else {
            // When the seed is not saved, the field is instead overwritten with the stored seed,
            // defaulting to 1.
            CardGameApplication.SolitairePreferences settings = CardGameApplication.getAppPrefs();
            this.seed = settings.getLong("klondikeseed", 1);
        }
        prefsEdit.apply();
    }

    public void loadParams() {
        CardGameApplication.SolitairePreferences settings = CardGameApplication.getAppPrefs();
        try {
            String presetStr = settings.getString("presetMode", PresetMode.LEGACY.name());
            // An unknown preset name makes valueOf throw. This is reported, and LEGACY is used
            // instead.
            presetMode = PresetMode.valueOf(presetStr);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
            presetMode = PresetMode.LEGACY;
        }
        // A LEGACY preset derives difficultyLevel from the legacy keys.
        if (presetMode != PresetMode.LEGACY) {
            difficultyLevel = settings.getInt("difficultyLevel1To5", 3);
        } else {
            difficultyLevel = migratePresetModesFromLegacy();
        }
        // Any difficulty outside 1 to 5, whether stored or from migration (for example a legacy
        // level 7), is reported and reset to 3.
        if (difficultyLevel < 1 || difficultyLevel > 5) {
            AdWhirlUtil.NonFatalError.collectReport("difficultyLevel out of bounds: "+difficultyLevel);
            difficultyLevel = 3;
        }
        dealBy = Integer.parseInt(settings.getString("klondikedealBy", "1"));
        isVegas = settings.getBoolean("klondikescoringVegas", false);

        // Defaults to true and reads the stored flag only for the pyramid game.
        pyramidSimple = true;
        if (D.pyramidGame) {
            pyramidSimple = settings.getBoolean("pyramidsimple", true);
        }

        seed = settings.getLong("klondikeseed", 1);
    }
}
