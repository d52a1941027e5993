/*
 * Stores a colour setting as an int in the preferences and shows it as a swatch at the end of the
 * preference row. The XML default is caught in onGetDefaultValue, so getColor falls back to it
 * while nothing is persisted. ColorPreferenceDialogFragmentCompat reads getColor to start its
 * picker and writes the chosen colour back through setColor.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.quameto.android.solitaire.klondike.R;

/**
 * A colour setting (an int): the stored colour shows beside the title and is picked in
 * ColorPreferenceDialogFragmentCompat.
 */
public class ColorPreference extends DialogPreference {
    // set from android:defaultValue while the super constructor runs: no initializer here
    private int defaultValue;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.color_preference);
        setWidgetLayoutResource(R.layout.color_preference_swatch);
    }

    int getDefaultValue() {
        return defaultValue;
    }

    int getColor() {
        return getPersistedInt(defaultValue);
    }

    void setColor(int color) {
        // A change listener can refuse the colour; only then is the change skipped. Otherwise
        // notifyChanged rebinds the row, so onBindViewHolder repaints the swatch.
        if (callChangeListener(color)) {
            persistInt(color);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the default attribute holds no colour, the default becomes white.
        defaultValue = a.getColor(index, Color.WHITE);
        return defaultValue;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View swatch = holder.findViewById(R.id.colorSwatch);
        // The check keeps binding from failing when the widget layout has no view with this id.
        if (swatch != null) {
            swatch.setBackgroundColor(getColor());
        }
    }
}
