/*
 * Dialog that hosts a ColorPickerView for the background color. OK saves the picked color to the
 * app preferences, notifies the listener and closes the dialog. Reset puts the default color back
 * and saves it while the dialog stays open.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.quameto.android.solitaire.klondike.R;

/**
 * Dialog for picking the background color.
 */
public class ColorPickerDialog extends AppCompatDialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private int mInitialColor;
    /**
     * This is static, so creating another dialog replaces the default color used by every
     * instance.
     */
    private static int defColor;
    private ColorPickerView mColorPicker;

    public ColorPickerDialog(Context context,
                             OnColorChangedListener listener,
                             int initialColor,
                             int default_color) {

        super(context);

        mListener = listener;
        mInitialColor = initialColor;
        defColor = default_color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.colorv3);

        ConstraintLayout rootView = findViewById(R.id.rootLayout);

        getWindow().setBackgroundDrawable(new MyAlertDialogBuilder.DialogBackgroundDrawable(rootView.getContext()));

        // The picker looks up its seek bar through rootView, so setContentView must run first.
        // resolveColor is called after the view is added, to set the seek bar and center color
        // from the initial color.
        mColorPicker = new ColorPickerView(rootView, mInitialColor);
        ((FrameLayout) findViewById(R.id.ring)).addView(mColorPicker);
        mColorPicker.resolveColor();

        MaterialButton btn = findViewById(R.id.ok);
        MaterialButton res = findViewById(R.id.reset);
        btn.setOnClickListener(v -> {
            saveColor();
            dismiss();
        });
        // resolveColor normalizes the color and rescales it through integer math, which can drift
        // from the exact default. brColor and the center paint are therefore overwritten with
        // defColor itself before saving.
        res.setOnClickListener(v -> {
            mColorPicker.mInitialColor = defColor;
            mColorPicker.resolveColor();
            mColorPicker.brColor = defColor;
            mColorPicker.mCenterPaint.setColor(defColor);
            mColorPicker.invalidate();
            saveColor();
        });
    }

    private void saveColor() {
        // The value is only put into the shared editor; nothing here commits it.
        CardGameApplication.getAppPrefsEditor().putInt("klondikebackGroundColor", mColorPicker.brColor);

        if (mListener != null) {
            mListener.colorChanged(mColorPicker.brColor);
        }
    }
}
