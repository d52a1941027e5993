/*
 * Shows pending news messages, stored as JSON strings in the default shared preferences, one alert
 * dialog at a time. On each resume, the preference keys starting with "news_in_prefs" are
 * collected and sorted case-insensitively, and the first one is rendered. Closing, cancelling or
 * skipping an entry deletes its preference key, drops it from the list and shows the next entry;
 * the activity finishes when none remain. Link buttons only open their URL, so their entry stays
 * stored.
 */
package com.quameto.android.solitaire.klondike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsScreen extends Activity {

    /**
     * Preference keys of the entries still to show, in sorted order; index 0 is the entry
     * currently displayed.
     */
    ArrayList<String> news;
    /**
     * These flags are set while one dialog is built, so a second http action becomes the neutral
     * button and the default cancel button is skipped. Both are reset before the dialog is shown.
     */
    boolean positiveButUsed = false;
    boolean cancelButtonUsed = false;
    Handler mHandler;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    /**
     * Called from showNews for invalid entries too, so a run of invalid entries is skipped by
     * recursion until a valid one or the end is reached.
     */
    private void closeCurrentNews() {
        editor.remove(news.get(0));
        editor.apply();
        news.remove(0);
        if (news.size() > 0) {
            showNews();
        } else {
            finish();
        }
    }

    /**
     * The list is rebuilt from scratch on each resume, so entries added while paused are picked
     * up. The layout is set only when there is something to show.
     */
    private void getFileList() {
        int count;
        news.clear();
        Map<String, ?> preferences = prefs.getAll();
        for (Map.Entry<String, ?> entry: preferences.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("news_in_prefs")) {
                news.add(key);
            }
        }
        count = news.size();
        if (count > 0) {
            setContentView(R.layout.root_layout);
            Collections.sort(news, String.CASE_INSENSITIVE_ORDER);
            showNews();
        } else {
            finish();
        }
    }

    private void openLink(String target) {
        Intent in = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(target));
        startActivity(in);
    }

    private void showNews() {
        String tmp, message = "", header = "";
        String[] buttonName = {"", "", ""};
        String[] action = {"", "", ""};
        int nameCount = 0;
        // A missing key yields a single space, which fails the "{" test, so the entry is removed.
        tmp = prefs.getString(news.get(0), " ");
        if (tmp.startsWith("{")) {
            try {
                JSONObject job = new JSONObject(tmp);
                header = job.getString("t");
                message = job.getString("m");
                // The "id" value is read only to require it. If any field is missing, the
                // exception is caught and whatever was already set stays, for example a header and
                // message with no buttons.
                job.getString("id");
                JSONArray a = new JSONArray(job.getString("b"));
                nameCount = Math.min(a.length(), buttonName.length);
                // The arrays hold three slots, so only the first three entries of a "b" array are
                // read.
                for (int i=0; i<nameCount; i++) {
                    JSONObject obj = a.getJSONObject(i);
                    buttonName[i] = obj.getString("text");
                    action[i] = obj.getString("action");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            closeCurrentNews();
            return;
        }

        // Only a payload whose "t" is exactly "1" and whose message is longer than two characters
        // is shown; otherwise the entry is removed and the next one is shown.
        if (!header.equals("1") || message.length() <= 2 ) {
            closeCurrentNews();
            return;
        }

        Spanned content = Html.fromHtml(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(content);
            builder.setTitle(getString(R.string.news));
            // buttons are taken in order up to the first one with a missing or too short name or action
            for (int i = 0; i < nameCount && action[i] != null && buttonName[i] != null
                    && action[i].length() >= 3 && buttonName[i].length() >= 3; i++)
            {
                // An action of exactly "action::Close" becomes the negative button, which removes
                // the entry.
                if (action[i].equals("action::Close")) {
                    cancelButtonUsed = true;
                    builder.setNegativeButton(buttonName[i], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            closeCurrentNews();
                        }
                    });
                }
                // The first http action becomes the positive button, and each later one is set as
                // the neutral button. With three links, the third replaces the second.
                if (action[i].startsWith("http") && !positiveButUsed) {
                    final String finalMa = action[i];
                    positiveButUsed = true;
                    builder.setPositiveButton(buttonName[i], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openLink(finalMa);
                        }
                    });
                } else if (action[i].startsWith("http")) {
                    final String finalMa = action[i];
                    builder.setNeutralButton(buttonName[i], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openLink(finalMa);
                        }
                    });
                }
            }
            // Without a close action, a default cancel button is added so the entry can still be
            // dismissed.
            if (!cancelButtonUsed)
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        closeCurrentNews();
                    }
                });
            cancelButtonUsed = false;
            positiveButUsed = false;
            // Cancelling the dialog, for example with back, also removes the entry.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    closeCurrentNews();
                }
            });
            builder.setIcon(R.drawable.icon);
            builder.create();
            builder.show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        news = new ArrayList<>();
        mHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
    }

    public void onResume() {
        super.onResume();
        getFileList();
    }

}
