/*
 * Builds an alert dialog that shows a "don't show again" checkbox and a Close button, and saves
 * the checkbox state in the default shared preferences each time it is toggled. The overridden
 * setters, create and show all forward to an inner builder that holds the inflated checkbox view,
 * so the dialog they produce contains the checkbox.
 */
package com.quameto.android.solitaire.klondike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AlertDialogBuilderWithCheckbox extends AlertDialog.Builder {

    /**
     * Inner builder that receives the checkbox view and the Close button; every overridden method
     * forwards here.
     */
    AlertDialog.Builder adb;
    Context _ctx;
    public CheckBox dontShowAgain;
    /**
     * Static, so each new instance overwrites it. Each checkbox stores its state under its own
     * instance's key, held in ownPrefsName.
     */
    static public String prefs_name;
    private final String ownPrefsName;


    public AlertDialogBuilderWithCheckbox(Context context, String _prefs_name) {
        super(context);
        this._ctx = context;
        AlertDialogBuilderWithCheckbox.prefs_name = _prefs_name;
        this.ownPrefsName = _prefs_name;
        adb = new AlertDialog.Builder(_ctx);

        LayoutInflater adbInflater = LayoutInflater.from(_ctx);
        View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);
        // The checkbox is the "skip" child of the view passed to setView, so its state is the one
        // that gets saved.
        dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);
        adb.setView(checkboxLayout);
        // A null listener still dismisses the dialog when Close is pressed.
        adb.setPositiveButton(R.string.close, null);
        // Saving on every toggle, not on close, keeps the stored value equal to the last click
        // however the dialog is dismissed.
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                storeCheckState();
            }
        });

    }

    @Override
    public AlertDialog create() {
        return adb.create();
    }

    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        return adb.setIcon(iconId);
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        return adb.setIcon(icon);
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return adb.setMessage(messageId);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return adb.setMessage(message);
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return adb.setTitle(titleId);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return adb.setTitle(title);
    }

    @Override
    public AlertDialog show() {
        return adb.show();
    }

    /**
     * Writes the checkbox state as a boolean under this instance's own key; commit writes
     * synchronously on the calling thread.
     */
    public void storeCheckState() {
        Boolean checkBoxResult = false;
        if (dontShowAgain.isChecked()) {
            checkBoxResult = true;
        }
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(_ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(ownPrefsName, checkBoxResult);
        editor.commit();
    }

}
