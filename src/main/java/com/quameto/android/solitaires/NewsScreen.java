/*
 * Activity that shows pending news items one dialog at a time, each kept as a shared-preferences
 * entry whose key starts with news_in_prefs. Each resume reloads and sorts those keys and shows
 * the first; closing or cancelling a dialog deletes that entry and shows the next, and the
 * activity finishes once none are left. An entry's value is JSON with a type t, an HTML message m
 * and a button list b. Only type 1 with a non-empty message is displayed, and any other entry is
 * deleted unseen.
 */
package com.quameto.android.solitaires;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class shows news alerts.
 */

public class NewsScreen extends AppCompatActivity{

    private final ArrayList<String> news = new ArrayList<>();
    private boolean positiveButUsed = false;
    private boolean cancelButtonUsed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getFileList();
    }

    private void getFileList() {
        news.clear();
        for (Map.Entry<String, ?> entry : CardGameApplication.getAppPrefs().getAll()
                .entrySet()) {
            String s = entry.getKey();
            if (s.startsWith("news_in_prefs")) {
                news.add(s);
            }
        }
        if(news.size() > 0) {
            setContentView(R.layout.root_layout);
            // Keys are compared as text ignoring case, so news_in_prefs10 sorts before
            // news_in_prefs2.
            Collections.sort(news, String.CASE_INSENSITIVE_ORDER);
            showNews();
        } else {
            finish();
        }
    }

    private void showNews() {
        String fileData = CardGameApplication.getAppPrefs().getString(news.get(0),
                " ");
        if(fileData.startsWith("{")) {
            // Room for only three buttons; entries beyond the third are ignored.
            String[] buttonsText = {"", "", ""};
            String[] buttonsAction = {"", "", ""};
            String bodyText = "";
            String type = "";
            int buttonsCount = 0;

            try {
                JSONObject jObject = new JSONObject(fileData);

                type = jObject.getString("t");
                bodyText = jObject.getString("m");
                // b holds the button array as a string inside the object, so it is parsed a second
                // time; if b is missing, t and m are already set and the dialog shows only the
                // default Cancel button.
                JSONArray array = new JSONArray(jObject.getString("b"));
                buttonsCount = Math.min(array.length(), buttonsText.length);
                for(int t = 0; t < buttonsCount; t++){
                    JSONObject element = array.getJSONObject(t);
                    buttonsText[t] = element.getString("text");
                    buttonsAction[t] = element.getString("action");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(type.equals("1") && !bodyText.isEmpty()) {
                Spanned message = Html.fromHtml(bodyText);
                AlertDialog.Builder adb = new MyAlertDialogBuilder(this,
                        null);
                adb.setMessage(message);
                adb.setTitle(R.string.news);
                // Both text and action must be at least three characters long; otherwise this
                // button and all later ones are dropped.
                for (int t = 0; t < buttonsCount; t++){
                    // stop at the first incomplete button
                    if(buttonsAction[t] == null || buttonsText[t] == null
                            || buttonsAction[t].length() < 3 || buttonsText[t].length() < 3){
                        break;
                    }
                    // action::Close fills the negative slot, replacing the default Cancel added
                    // below.
                    if(buttonsAction[t].equals("action::Close")){
                        cancelButtonUsed = true;
                        adb.setNegativeButton(buttonsText[t],
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        closeCurrentNews();
                                    }
                                });
                    }
                    // The first link action takes the positive slot; later links go to the neutral
                    // slot, where each one replaces the previous.
                    if((buttonsAction[t]).startsWith("http") && !positiveButUsed){
                        final String link = buttonsAction[t];
                        positiveButUsed = true;
                        adb.setPositiveButton(buttonsText[t],
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        openLink(link);
                                    }
                                });
                    } else if((buttonsAction[t]).startsWith("http")){
                        final String link = buttonsAction[t];
                        adb.setNeutralButton(buttonsText[t],
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        openLink(link);
                                    }
                                });
                    }
                }
                if(!cancelButtonUsed) {
                    adb.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    closeCurrentNews();
                                }
                            });
                }
                // Both flags are fields, so they are reset here before the next call to showNews
                // builds another dialog.
                cancelButtonUsed = false;
                positiveButUsed = false;
                // Cancelling the dialog removes the entry the same way the Close button does.
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        closeCurrentNews();
                    }
                });
                adb.show();
                return;
            }
        }
        closeCurrentNews();
    }

    private void closeCurrentNews(){
        // The head of the list is always the entry on screen, so both the stored key and the list
        // entry are removed before the next one is shown.
        CardGameApplication.getAppPrefsEditor().remove(news.get(0)).apply();
        news.remove(0);
        if(news.size()>0) {
            showNews();
        } else {
            finish();
        }
    }

    private void openLink(String link) {
        // The entry is not removed here; when this activity resumes after the browser, getFileList
        // reloads the keys and the same news appears again.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browserIntent);
    }
}
