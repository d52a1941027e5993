package com.quameto.android.solitaires;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A list setting whose choice also goes to a listener with the positions of the previous and the
 * chosen entry, also when the same entry is chosen again (the card back: choose one, random, own
 * photo).
 */
public class SpinnerPreference extends ListPreference {

    public interface OnItemClickListener {
        void onItemClick(int oldItemId, int newItemId);
    }

    private OnItemClickListener onItemClickListener;

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        int oldItemId = findIndexOfValue(getValue());
        boolean accepted = super.callChangeListener(newValue);
        if (accepted && onItemClickListener != null) {
            onItemClickListener.onItemClick(oldItemId, findIndexOfValue((String) newValue));
        }
        return accepted;
    }

    /** Declared here, in SettingsFragment's package, so that it can hand the spinner its stored value. */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }
}
