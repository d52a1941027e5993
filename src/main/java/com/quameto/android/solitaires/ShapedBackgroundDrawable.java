package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

/**
 * Background of panels, menus and dialogs: a fill (plain or a gradient along the scroll direction)
 * in a rectangle with elliptic corners or square ones, optional highlight, horizon and vignette
 * shading, and an outer dark contour with an inner coloured one. New instances start from the
 * shared default style that RuntimeColoring keeps up to date.
 */
public class ShapedBackgroundDrawable extends CustomDrawable {

	public enum SolitaireShapeDefaultStyle {
		solitaireShapeDefaultStyle;

		// widths in dp
		public int outerContourWidth = 2;
		public int[] gradientColors = null;
		public int fillColor = 0xf0263238;
		public int innerContourColor = 0xff263238;
	}

	private final float density;
	int fillColor;
	int[] gradientColors;
	private Integer vignetteColor, highlightColor, horizonColor;
	private boolean elliptic = true;
	private int scrollX = 0, scrollY = 1;
	private int outerContourWidth;
	private int innerContourWidth = 1;
	private Integer innerContourColor;
	private final RectF r = new RectF();

	public ShapedBackgroundDrawable(Context context) {
		this(context.getResources().getDisplayMetrics().density);
	}

	private ShapedBackgroundDrawable(float density) {
		this.density = density;
		SolitaireShapeDefaultStyle style = SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle;
		fillColor = style.fillColor;
		gradientColors = style.gradientColors;
		outerContourWidth = style.outerContourWidth;
		innerContourColor = style.innerContourColor;
	}

	/** A plain fill of color; each null leaves that shading out. */
	public void setColors(int color, Integer vignette, Integer highlight, Integer designHorizon) {
		fillColor = color;
		gradientColors = null;
		vignetteColor = vignette;
		highlightColor = highlight;
		horizonColor = designHorizon;
		invalidateSelf();
	}

	public void setElliptic(boolean elliptic) {
		this.elliptic = elliptic;
		invalidateSelf();
	}

	/** The direction (-1, 0 or 1 on each axis) the fill gradient runs along. */
	public void setScrollDirections(int x, int y) {
		scrollX = x;
		scrollY = y;
		invalidateSelf();
	}

	/** Widths in dp; a null colour or a zero width leaves that contour out. */
	public void setContours(int outerWidth, int innerWidth, Integer innerColor) {
		outerContourWidth = outerWidth;
		innerContourWidth = innerWidth;
		innerContourColor = innerColor;
		invalidateSelf();
	}

	@Override
	Drawable newInstance() {
		ShapedBackgroundDrawable d = new ShapedBackgroundDrawable(density);
		d.fillColor = fillColor;
		d.gradientColors = gradientColors;
		d.vignetteColor = vignetteColor;
		d.highlightColor = highlightColor;
		d.horizonColor = horizonColor;
		d.elliptic = elliptic;
		d.scrollX = scrollX;
		d.scrollY = scrollY;
		d.outerContourWidth = outerContourWidth;
		d.innerContourWidth = innerContourWidth;
		d.innerContourColor = innerContourColor;
		return d;
	}

	private void drawShape(Canvas canvas, float inset) {
		r.inset(inset, inset);
		float radius = elliptic ? Math.min(r.width(), r.height()) * .08f + 8 * density : 0;
		canvas.drawRoundRect(r, radius, radius * .75f, p);
	}

	@Override
	public void customDraw(Canvas canvas, Rect bounds) {
		float l = bounds.left, t = bounds.top, w = bounds.width(), h = bounds.height();
		float outer = outerContourWidth * density;
		float inner = innerContourColor != null ? innerContourWidth * density : 0;

		p.reset();
		p.setAntiAlias(true);
		p.setStyle(Style.FILL);
		if (outer > 0) {
			p.setColor(0x80000000);
			r.set(bounds);
			drawShape(canvas, 0);
		}
		if (inner > 0) {
			p.setColor(innerContourColor);
			r.set(bounds);
			drawShape(canvas, outer);
		}
		p.setColor(fillColor);
		if (gradientColors != null) {
			p.setShader(new LinearGradient(l, t, l + w * Math.abs(scrollX), t + h * Math.abs(scrollY),
				scrollX < 0 || scrollY < 0 ? new int[] { gradientColors[1], gradientColors[0] } : gradientColors,
				null, TileMode.CLAMP));
		}
		r.set(bounds);
		drawShape(canvas, outer + inner);
		if (highlightColor != null) {
			p.setShader(new LinearGradient(l, t, l, t + h * .5f, highlightColor, highlightColor & 0xffffff, TileMode.CLAMP));
			r.set(bounds);
			drawShape(canvas, outer + inner);
		}
		if (horizonColor != null) {
			p.setShader(new LinearGradient(l, t + h * .6f, l, t + h, horizonColor & 0xffffff, horizonColor, TileMode.CLAMP));
			r.set(bounds);
			drawShape(canvas, outer + inner);
		}
		if (vignetteColor != null) {
			p.setShader(new RadialGradient(l + w / 2, t + h / 2, Math.max(w, h) * .7f,
				vignetteColor & 0xffffff, vignetteColor, TileMode.CLAMP));
			r.set(bounds);
			drawShape(canvas, outer + inner);
		}
		p.setShader(null);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
