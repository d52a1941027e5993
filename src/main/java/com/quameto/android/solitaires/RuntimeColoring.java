/*
 * Holds the app's color theme as mutable fields of one enum instance and recomputes them either
 * from color resources or from a stored dominant color. A bitmap is passed through Palette, its
 * dominant color is stored in app preferences under "adaptiveColorBase", and initColors is rerun.
 * initColors takes the adaptive path only when that key exists, the "extractColorsFromBackground"
 * preference is on and the stored value is nonzero; that path derives every shade by HSL
 * arithmetic. Both paths then write into the shared default shape style, set the modified state
 * and broadcast an invalidation intent.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

public enum RuntimeColoring {
    runtimeColoring;

    /**
     * Hard-coded starting values, replaced as soon as initColors runs.
     */
    int colorPrimary = 0xff388E3C;
    int colorPrimaryDarker = 0xff1B5E20;
    int colorPrimaryLight = 0xffD0FBC7;
    int colorPrimaryDark = 0xff00600F;
    int colorAccent = 0xffB2FF59;
    int colorText = 0xffE8F5E9;
    int colorTextTitle = 0xffD0FBC7;

    int dialogPanelGradientStart = 0xff263238;
    int dialogPanelGradientEnd = 0xff263238;

    int menuGradientStart = 0xf0263238;
    int menuGradientEnd = 0xf0263238;

    int colorPrimaryDefault = 0xffff00ff;

    /**
     * Keeps the base hue and sets fixed lightness levels per role, so any input yields the same
     * brightness layout.
     */
    void applyBaseColor(final int baseColor) {

        float [] hslColor = new float [] { 0.0f, 0.0f, 0.0f };

        ColorUtils.colorToHSL(baseColor, hslColor);

        // A gray input has saturation near 0; leaving its saturation alone keeps all derived
        // shades gray instead of tinting them.
        boolean isHueBaseColor = (hslColor[1]) > 0.001f;

        if (isHueBaseColor) {
            hslColor[1] = 0.45f; //saturation
        }
        hslColor[2] = 0.36f; //lightness
        colorPrimaryDarker = ColorUtils.HSLToColor(hslColor);

        hslColor[2] = 0.4f; //lightness
        colorPrimary = ColorUtils.HSLToColor(hslColor);

        final float savedHSLHue = hslColor[0]; // save hue

        // The accent hue sits 30 degrees below the base hue and wraps around, e.g. hue 20 becomes
        // -10 and then 350.
        hslColor[0] -= 30.0f;
        if (hslColor[0] < 0.0f) {
            hslColor[0] += 360.0f;
        }
        if (isHueBaseColor) {
            hslColor[1] = 1.0f; //saturation
        }
        hslColor[2] = 0.67f; //lightness
        colorAccent = ColorUtils.HSLToColor(hslColor);

        // Only the hue is restored; for colored inputs saturation stays 1.0 from the accent step,
        // so dark and light are fully saturated until colorText lowers it to 0.4.
        hslColor[0] = savedHSLHue; // restore hue

        hslColor[2] = 0.2f; //lightness
        colorPrimaryDark = ColorUtils.HSLToColor(hslColor);

        hslColor[2] = 0.85f; //lightness
        colorPrimaryLight = ColorUtils.HSLToColor(hslColor);

        if (isHueBaseColor) {
            hslColor[1] = 0.4f; //saturation
        }
        hslColor[2] = 0.95f; //lightness
        colorText = ColorUtils.HSLToColor(hslColor);
    }

    public void saveBaseColorFromBitmap(Bitmap bitmap) {
        saveBaseColorFromBitmap(bitmap, false);
    }

    /**
     * The synchronous path generates on the calling thread and calls the listener directly, while
     * the other delivers the result through the same listener later.
     */
    public void saveBaseColorFromBitmap(Bitmap bitmap, boolean forceSynchronousLoading) {
        if (forceSynchronousLoading) {
            Palette p = Palette.from(bitmap).generate();
            paletteListener.onGenerated(p);
        } else {
            Palette.from(bitmap).generate(paletteListener);
        }
    }

    /**
     * The value is stored first because initColors reads it back from preferences rather than
     * taking it as a parameter.
     */
    void setAndApplyDominantColor(final int dominantColor) {
        CardGameApplication.getAppPrefsEditor().putInt("adaptiveColorBase", dominantColor).apply();
        applyDominantColor();
    }

    void applyDominantColor() {
        initColors();
    }

    /**
     * Card decorations get a 0.6-lightness version of the color, and the theme is built from a
     * darkened, saturated version passed to applyBaseColor.
     */
    void generateColorsForDominantColor(int dominantColor) {
        float [] hslColor = new float [3];

        ColorUtils.colorToHSL(dominantColor, hslColor);

        // The original lightness is kept because hslColor[2] is overwritten before the band
        // choice.
        final float actualLightness = hslColor[2]; // store to calculate appropriate darkness

        hslColor[2] = 0.6f;
        final int primaryRepresentativeBrightnessColor = ColorUtils.HSLToColor(hslColor);
        // apply representative brightness shift to desktop
        CardsParameters.cardsParameters.updateCardsDecorations(
                primaryRepresentativeBrightnessColor
        );

        // we have to suppress contours once the per-card coloring is adopted
        ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.outerContourWidth = 0;

        // Lightness shift per band, e.g. 0.45 becomes 0.15 and 0.85 becomes 0.25; the results stay
        // between 0.05 and 0.4.
        if (actualLightness < 0.1f) {
            hslColor[2] = actualLightness + 0.2f; //lightness
        } else if (actualLightness < 0.2f) {
            hslColor[2] = actualLightness + 0.15f; //lightness
        } else if (actualLightness < 0.3f) {
            hslColor[2] = actualLightness - 0.15f; //lightness
        } else if (actualLightness < 0.4f) {
            hslColor[2] = actualLightness - 0.25f; //lightness
        } else if (actualLightness < 0.5f) {
            hslColor[2] = actualLightness - 0.30f; //lightness
        } else if (actualLightness < 0.6f) {
            hslColor[2] = actualLightness - 0.40f; //lightness
        } else if (actualLightness < 0.7f) {
            hslColor[2] = actualLightness - 0.50f; //lightness
        } else {
            hslColor[2] = actualLightness - 0.60f; //lightness
        }

        // Saturation is still the input's, since only lightness was changed above.
        boolean isHueBaseColor = (hslColor[1]) > 0.001f;
        if (isHueBaseColor) {
            hslColor[1] = 1.0f; //saturation
        }
        dominantColor = ColorUtils.HSLToColor(hslColor);

        applyBaseColor(dominantColor);

        // Alpha 240 of 255 makes the menu slightly translucent; with equal ends, initColors later
        // sets gradientColors to null.
        menuGradientEnd = menuGradientStart = ColorUtils.setAlphaComponent(dominantColor, 240);
        // Must follow applyBaseColor, which computes colorPrimaryDark.
        dialogPanelGradientStart = dialogPanelGradientEnd = colorPrimaryDark;
    }

    void initColors() {
        initColors(CardGameApplication.getAppContext());
    }

    void initColors(Context context) {
        Resources res = context.getResources();

        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        int dominantColor = 0;

        // A stored value of 0 is treated like no value and falls back to the resource colors.
        if (isDominantColorDefined() && isAdaptiveColorsEnabled()) {
            dominantColor = prefs.getInt("adaptiveColorBase", 0);
        }

        colorPrimaryDefault = ResourcesCompat.getColor(res, R.color.colorPrimary, null);

        if (dominantColor != 0) {
            generateColorsForDominantColor(dominantColor);
        } else {
            // regular coloring
            colorPrimary = colorPrimaryDefault;

            float [] hslColor = new float [] { 0.0f, 0.0f, 0.0f };
            ColorUtils.colorToHSL(colorPrimary, hslColor);
            // Example: a primary lightness of 0.40 gives a darker variant at 0.36.
            hslColor[2] -= 0.04; // reduce lightness to make it darker
            colorPrimaryDarker = ColorUtils.HSLToColor(hslColor);

            colorPrimaryLight = ResourcesCompat.getColor(res, R.color.colorPrimaryLight, null);
            colorPrimaryDark = ResourcesCompat.getColor(res, R.color.colorPrimaryDark, null);

            colorAccent = ResourcesCompat.getColor(res, R.color.colorAccent, null);

            colorText = ResourcesCompat.getColor(res, R.color.startupTextCommon, null);

            dialogPanelGradientStart = ResourcesCompat.getColor(res, R.color.dialogPanelGradientStart, null);
            dialogPanelGradientEnd = ResourcesCompat.getColor(res, R.color.dialogPanelGradientEnd, null);

            menuGradientStart = ResourcesCompat.getColor(res, R.color.menuGradientStart, null);
            menuGradientEnd = ResourcesCompat.getColor(res, R.color.menuGradientEnd, null);

            CardsParameters.cardsParameters.updateCardsDecorations();
        }

        // In both paths the title follows colorPrimaryLight.
        colorTextTitle = colorPrimaryLight;

        // A gradient is only built when the two ends differ; otherwise the shape uses fillColor
        // alone.
        ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.gradientColors = (menuGradientStart != menuGradientEnd)
            ? new int [] { menuGradientStart, menuGradientEnd }
            : null;

        ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.fillColor = menuGradientStart;
        // Setting the top byte forces full opacity, e.g. 0xf0263238 becomes 0xff263238.
        ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.innerContourColor = 0xff000000 | menuGradientStart;

        // The state is updated before the broadcast so that receivers reacting to it see the new
        // state.
        CardGameApplication.setModifiedState(1);
        CardGameApplication.getLbm().sendBroadcast(new Intent("com.quameto.solitaires.State.invalidated"));
    }

    /**
     * Shared by both the synchronous and asynchronous palette paths.
     */
    final Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {

        @Override
        public void onGenerated(Palette palette) {
            // A null palette is reported and ignored, leaving the current colors as they are.
            if (AdWhirlUtil.NonFatalError.checkAndReportIf(palette == null, "Unexpected null palette")) {
                return;
            }

            // 0 is the fallback when Palette finds no dominant swatch; skipping it keeps the
            // previously stored base color.
            int lastSeenDominantColor = palette.getDominantColor(0);
            if (lastSeenDominantColor != 0) {
                setAndApplyDominantColor(lastSeenDominantColor);
            }
        }
    };

    boolean isDominantColorDefined() {
        return CardGameApplication.getAppPrefs().contains("adaptiveColorBase");
    }

    /**
     * When the user never set the preference, a resource boolean supplies the default.
     */
    boolean isAdaptiveColorsEnabled() {
        return CardGameApplication.getAppPrefs().getBoolean(
                "extractColorsFromBackground",
                CardGameApplication.getAppContext().getResources().getBoolean(R.bool.default_adaptive_colors)
        );
    }
}
