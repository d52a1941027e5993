/*
 * Checks, under Robolectric with native graphics, how RuntimeColoring.initColors builds the theme
 * from two preferences, and that the dialog panel drawable paints the colour it sets. Each test
 * writes the preferences first, then calls initColors, then reads the singleton's fields and one
 * rendered pixel.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The theme colours, from the background picture or from the resources, as the dialog panels paint them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RuntimeColoringTest {

	/**
	 * The Robolectric application context, used both to build the panel drawable and to read the
	 * colour resources.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * A shared singleton, so initColors must run after the preferences are written because the
	 * assertions read the fields it sets.
	 */
	private final RuntimeColoring colors = RuntimeColoring.runtimeColoring;

	/**
	 * Draws a new dialog panel into a 200 by 100 ARGB bitmap and returns the pixel at x 100, y 10,
	 * near the top edge and in the middle, where the gradient's start colour shows.
	 */
	private int panelTop() {
		MyAlertDialogBuilder.DialogBackgroundDrawable panel = new MyAlertDialogBuilder.DialogBackgroundDrawable(ctx);
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Bounds must be set before drawing, since a drawable's default bounds are empty and it
		// would paint nothing.
		panel.setBounds(0, 0, 200, 100);
		panel.draw(new Canvas(b));
		return b.getPixel(100, 10);
	}

	@Test
	public void aBackgroundColourGivesTheThemeItsHue() {
		CardGameApplication.getAppPrefsEditor().putInt("adaptiveColorBase", 0xFF102A80)
			.putBoolean("extractColorsFromBackground", true).apply();
		colors.initColors();
		float[] base = new float[3], primary = new float[3];
		ColorUtils.colorToHSL(0xFF102A80, base);
		ColorUtils.colorToHSL(colors.colorPrimary, primary);
		// Only hue is compared, within one degree, so the primary colour may differ from the base
		// in saturation and lightness.
		assertEquals(base[0], primary[0], 1f);
		// In adaptive mode the default shape style is expected to have no outer contour and no
		// gradient colours.
		assertEquals(0, ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.outerContourWidth);
		assertNull(ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.gradientColors);
		assertEquals(colors.colorPrimaryDark, colors.dialogPanelGradientStart);
		// An exact match means the top of the panel is painted in colorPrimaryDark, with no
		// blending.
		assertEquals(colors.colorPrimaryDark, panelTop());
	}

	@Test
	public void withoutAdaptiveColoursTheResourcesGiveTheTheme() {
		CardGameApplication.getAppPrefsEditor().putInt("adaptiveColorBase", 0xFF102A80)
			.putBoolean("extractColorsFromBackground", false).apply();
		colors.initColors();
		// With adaptation off, the stored base colour is ignored and the resource colours are used
		// unchanged.
		assertEquals(ContextCompat.getColor(ctx, R.color.colorPrimary), colors.colorPrimary);
		assertEquals(ContextCompat.getColor(ctx, R.color.dialogPanelGradientStart), colors.dialogPanelGradientStart);
		// Here a two-colour gradient is expected, unlike the null gradient in the adaptive case.
		assertTrue(ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.gradientColors.length == 2);
		// the panel runs from the start colour at the top to the end colour at the bottom
		int start = ContextCompat.getColor(ctx, R.color.dialogPanelGradientStart), top = panelTop();
		// Compares the blue, green and red bytes in turn (shifts 0, 8 and 16), each within 4 of
		// the resource start colour, because the sample is 10 pixels down the gradient rather than
		// on its first row; alpha is not compared.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals((start >> shift) & 0xff, (top >> shift) & 0xff, 4);
		}
	}
}
