package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable painted in code: subclasses draw into the bounds with the shared paint and give a fresh
 * copy of themselves for the constant state.
 */
public abstract class CustomDrawable extends Drawable {

	protected final Paint p = new Paint();

	private final ConstantState state = new ConstantState() {
		@Override
		public Drawable newDrawable() {
			return newInstance();
		}

		@Override
		public int getChangingConfigurations() {
			return 0;
		}
	};

	abstract Drawable newInstance();

	public abstract void customDraw(Canvas canvas, Rect bounds);

	@Override
	public void draw(Canvas canvas) {
		customDraw(canvas, getBounds());
	}

	@Override
	public void setAlpha(int alpha) {
		p.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		p.setColorFilter(colorFilter);
	}

	@Override
	public ConstantState getConstantState() {
		return state;
	}
}
