/*
 * Edits a ColorPreference in a dialog. newInstance puts the key and the default colour into the
 * arguments. onBindDialogView builds a ColorPickerView from the stored colour, puts it in the ring
 * container and resolves its colour. When the dialog closes, OK stores the picker's brColor. The
 * neutral button stores the default taken from the arguments.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceDialogFragment;

import com.quameto.android.solitaire.klondike.R;

/**
 * Picks the colour of a ColorPreference on the colour ring and brightness bar (ColorPickerView):
 * OK stores it, Default stores the preference's default.
 */
public class ColorPreferenceDialogFragmentCompat extends PreferenceDialogFragment {
    private ColorPickerView colorPicker;

    public static ColorPreferenceDialogFragmentCompat newInstance(String key, int defaultValue) {
        ColorPreferenceDialogFragmentCompat fragment = new ColorPreferenceDialogFragmentCompat();
        Bundle args = new Bundle(2);
        args.putString(ARG_KEY, key);
        // This key must match the one the neutral button reads back from the arguments.
        args.putInt("defaultValue", defaultValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The picker must exist before the dialog closes, because onDialogClosed reads brColor
        // from it.
        colorPicker = new ColorPickerView(view, ((ColorPreference) getPreference()).getColor());
        ((FrameLayout) view.findViewById(R.id.ring)).addView(colorPicker);
        colorPicker.resolveColor();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton(R.string.colorDefault, (dialog, which) ->
                ((ColorPreference) getPreference()).setColor(getArguments().getInt("defaultValue")));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // The neutral button gives a result that is not positive, so the default it stored is not
        // overwritten here.
        if (positiveResult) {
            ((ColorPreference) getPreference()).setColor(colorPicker.brColor);
        }
    }
}
