/*
 * Builds non-cancelable alert dialogs in the app's dialog style or its error style, optionally
 * with a "don't show" button that stores true under a given preference key.
 * DialogBackgroundDrawable paints dialog panels in the current RuntimeColoring dialog colours.
 */
package com.quameto.android.solitaires;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.quameto.android.solitaire.klondike.R;

class MyAlertDialogBuilder extends AlertDialog.Builder {
	MyAlertDialogBuilder(Context context) {
		// The cast selects the preference constructor with a null key, which adds no "don't show"
		// button.
		this(context, (String) null);
	}
	MyAlertDialogBuilder(Context context, boolean isError) {
		super(context, isError ? R.style.SolitaireErrorAlert
				: R.style.SolitaireDialogTheme);
		setCancelable(false);
	}
	MyAlertDialogBuilder(Context context, String pref) {
		super(context, R.style.SolitaireDialogTheme);
		setCancelable(false);
		if (pref != null) {
			// Pressing the button writes true under the given key and applies it asynchronously.
			setNeutralButton(R.string.dont_show,
					(dialog, which) -> CardGameApplication.getAppPrefsEditor().putBoolean(pref, true).apply());
		}
	}

	/** The panel of dialogs, in the dialog colours of the current theme (RuntimeColoring). */
	static class DialogBackgroundDrawable extends ShapedBackgroundDrawable {
		DialogBackgroundDrawable(Context context) {
			super(context);
			RuntimeColoring colors = RuntimeColoring.runtimeColoring;
			fillColor = colors.dialogPanelGradientStart;
			// A gradient is used only when the two colours differ; equal colours give a null
			// gradient and a plain fill.
			gradientColors = colors.dialogPanelGradientStart != colors.dialogPanelGradientEnd
				? new int[] { colors.dialogPanelGradientStart, colors.dialogPanelGradientEnd } : null;
		}
	}
}
