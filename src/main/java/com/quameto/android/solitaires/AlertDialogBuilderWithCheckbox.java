/*
 * Builds an alert dialog that carries a "don't show again" checkbox and a Close button, and saves
 * the checkbox state to the default shared preferences under the name given at construction each
 * time it is toggled. The class extends AlertDialog.Builder but forwards create, show and the
 * title, message and icon setters to an inner builder that holds the checkbox view. Calls chained
 * on the values those setters return therefore continue on that inner builder.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AlertDialogBuilderWithCheckbox extends AlertDialog.Builder
{
    /**
     * Inner builder that actually produces the dialog; any setter not overridden here changes the
     * outer builder, whose state create and show do not use.
     */
    AlertDialog.Builder adb;
    /**
     * Static, so it holds the preference key of the most recently built dialog.
     */
    public static String prefs_name;
    private final String _prefsName;
    Context _ctx;
    public CheckBox dontShowAgain;

    public AlertDialogBuilderWithCheckbox(Context ctx, String name)
    {
        super(ctx);
        _ctx = ctx;
        prefs_name = name;
        _prefsName = name;

        adb = new AlertDialog.Builder(_ctx);

        LayoutInflater adbInflater = LayoutInflater.from(_ctx);
        View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);
        dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);

        adb.setView(checkboxLayout);
        // A null listener means the Close button only dismisses the dialog.
        adb.setPositiveButton(R.string.close, null);

        dontShowAgain
            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Saves on every toggle, so the stored value matches the box even if the
                    // dialog is dismissed without pressing Close.
                    storeCheckState();
                }
            });

    }
    
    @Override
    public AlertDialog create(){
        return adb.create();
    }

    @Override
    public AlertDialog show(){
        return adb.show();
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId){
        return adb.setTitle(titleId);
    }
    
    @Override
    public AlertDialog.Builder setTitle(CharSequence title){
        return adb.setTitle(title);
    }
    
    @Override
    public AlertDialog.Builder setMessage(int messageId){
        return adb.setMessage(messageId);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message){
        return adb.setMessage(message);
    }
    
    @Override
    public AlertDialog.Builder setIcon(int iconId){
        return adb.setIcon(iconId);
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon){
        return adb.setIcon(icon);
    }



    /**
     * Writes the checkbox state under this dialog's name in the default shared preferences; commit()
     * blocks until it is on disk.
     */
    public void storeCheckState()
    {
        Boolean checkBoxResult = false;

        if (dontShowAgain.isChecked())
        {
            checkBoxResult = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
        SharedPreferences.Editor editor = prefs.edit();

        // Uses the per-instance name, so a later dialog overwriting the static prefs_name does not
        // change where this one saves.
        editor.putBoolean(_prefsName, checkBoxResult);

        editor.commit();
    }

}
