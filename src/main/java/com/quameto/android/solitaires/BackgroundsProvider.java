/*
 * Builds the list of selectable backgrounds and keeps the user's choice in app preferences.
 * loadBackgrounds puts four built-in entries first, then entries parsed with Gson from the
 * backgrounds.json asset, each given the server URL of that file's root. The selected name is
 * stored under separate portrait and landscape keys chosen from imageWidth and imageHeight, which
 * also size the solid preview.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Bitmap;

import com.adwhirl.util.AdWhirlUtil;
import com.google.gson.Gson;
import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayList;

/**
 * Single-constant enum used as a singleton instance.
 */
public enum BackgroundsProvider {
    backgroundsProvider;

    static int imageWidth;
    static int imageHeight;

    /**
     * Half the card-view corner radius, computed once when the enum class is initialized, so the
     * application context must already exist then.
     */
    static final int cornersRadius = (int) CardGameApplication.getAppContext().getResources().getDimension(R.dimen.prefs_card_view_corner_radius) / 2;
    public static ArrayList<BackgroundsProvider.BackgroundEntry> backgroundsSet = new ArrayList<>();

    public void loadBackgrounds() {
        Gson gson = new Gson();
        String backgroundsJSON;
        try {
            backgroundsJSON = AdWhirlUtil.streamToString(CardGameApplication.getAppContext().getAssets().open("backgrounds.json"));
        } catch (Throwable t) {
            // An unreadable asset leaves an empty string, which Gson parses as null, so only the
            // built-in entries remain.
            backgroundsJSON = "";
        }

        // Clearing first makes repeated calls rebuild the list instead of appending duplicates.
        backgroundsSet.clear();
        // built-in entries first
        BackgroundsProvider.BackgroundEntry entry;

        // Built-in entries have only a title and sit at positions 0 to 3 in the order Custom,
        // Solid, default pattern, legacy pattern.
        entry = new BackgroundsProvider.BackgroundEntry();
        entry.title = CardGameApplication.getAppContext().getString(R.string.pref_Custom);
        backgroundsSet.add(entry);
        entry = new BackgroundsProvider.BackgroundEntry();
        entry.title = CardGameApplication.getAppContext().getString(R.string.pref_Solid);
        backgroundsSet.add(entry);
        entry = new BackgroundsProvider.BackgroundEntry();
        entry.title = CardGameApplication.getAppContext().getString(R.string.pref_DefPattern);
        backgroundsSet.add(entry);
        entry = new BackgroundsProvider.BackgroundEntry();
        entry.title = CardGameApplication.getAppContext().getString(R.string.pref_LegPattern);
        backgroundsSet.add(entry);

        BackgroundsProvider.BackgroundsSource source = gson.fromJson(backgroundsJSON, BackgroundsProvider.BackgroundsSource.class);
        if (source == null) {
            return;
        }
        for (BackgroundsProvider.BackgroundEntry be : source.backgrounds) {
            be.rootUrl = DownloadFile.serverUrl(source.root);
            backgroundsSet.add(be);
        }

    }

    private static String getKeyForBackgroundName() {
        // Height greater than width selects the portrait key; square and landscape sizes use
        // backgroundName.
        return imageHeight > imageWidth ? "backgroundNamePortrait" : "backgroundName";
    }

    public static void setSelectedName(String backgroundName) {
        // The solid background is written to both keys so it applies in either orientation; any
        // other name goes only to the current one.
        if (CardGameApplication.getAppContext().getResources().getString(R.string.pref_Solid).equals(backgroundName)) {
            CardGameApplication.getAppPrefsEditor()
                    .putString("backgroundName", backgroundName)
                    .putString("backgroundNamePortrait", backgroundName)
                    .apply();
        } else {
            CardGameApplication.getAppPrefsEditor().putString(getKeyForBackgroundName(), backgroundName).apply();
        }
    }

    public static String getSelectedName() {
        CardGameApplication.SolitairePreferences pref = CardGameApplication.getAppPrefs();
        String s = pref.getString(getKeyForBackgroundName(), "");

        if (!s.isEmpty()) return s;

        // With nothing stored for this orientation, falls back to the backgrSet index: 1 legacy
        // pattern, 2 solid, 3 custom, and 0, empty or any other value the default pattern. The
        // result is not written back.
        s = pref.getString("backgrSet", "");

        Context context = CardGameApplication.getAppContext();
        switch (s) {
            case "1":
                s = context.getString(R.string.pref_LegPattern);
                break;
            case "2":
                s = context.getString(R.string.pref_Solid);
                break;
            case "3":
                s = context.getString(R.string.pref_Custom);
                break;
            default:
            case "0":
                s = context.getString(R.string.pref_DefPattern);
                break;
        }

        return s;
    }

    private static String getKeyForRequestedName() {
        return "backgroundRequestedName";
    }

    public static void setRequestedName(String backgroundName) {
        CardGameApplication.getAppPrefsEditor().putString(getKeyForRequestedName(), backgroundName).apply();
    }

    public static String getRequestedName() {
        return CardGameApplication.getAppPrefs().getString(getKeyForRequestedName(), "");
    }

    public void clearRequests() {
        CardGameApplication.getAppPrefsEditor().remove("backgroundRequestedName").apply();
    }

    public static Bitmap createSolidPreview() {
        // createBitmap needs imageWidth and imageHeight above zero; the fill is the saved color or
        // opaque 0xff007000.
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(CardGameApplication.getAppPrefs().getInt("klondikebackGroundColor", 0xff007000)); // green by default
        return bitmap;
    }

    /**
     * Gson fills fields by name; the empty defaults remain when a JSON key is missing, and rootUrl
     * is overwritten in loadBackgrounds.
     */
    public static class BackgroundEntry {
        String rootUrl = "";
        String src = "";
        String preview = "";
        String title = "";
        String credits = "";
        String creditsLink = "";
    }

    /**
     * Shape of backgrounds.json: a root passed to DownloadFile.serverUrl and an array of entries.
     */
    static class BackgroundsSource {
        String root;
        ArrayList<BackgroundsProvider.BackgroundEntry> backgrounds;
    }
}
