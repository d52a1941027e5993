package com.quameto.android.solitaire.klondike;

import android.view.animation.Interpolator;

/**
 * Interpolator following one full sine wave around 0.5.
 */
public class WaveInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		// Starts at 0.5, peaks at 1 at input 0.25, dips to 0 at 0.75 and ends back at 0.5.
		return (float) (0.5 + 0.5*Math.sin(2 * Math.PI * input));
	}

}
