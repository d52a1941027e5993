/*
 * Paints a startup background into the given bounds in layers: a vertical two-color gradient, a
 * grid of translucent diamonds, a radial green glow when D.spiderGame is false, and a vector card
 * logo when StartupV2.legacyStartup is set. The colors depend on D.spiderGame. Every layer draws
 * with the inherited paint p and reuses the single Path t and Matrix m, so each step resets p or
 * rewinds t before use. Later layers cover earlier ones, so the call order in customDraw fixes the
 * stacking.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

public class StartupBackgroundDrawable extends CustomDrawable {

	/**
	 * Static finals, so D.spiderGame is read once when the class initializes; changing it
	 * afterwards does not change these two colors.
	 */
	private static final int colorBackGradientStart = D.spiderGame ? 0xFF1D3881 : 0xFF003D00;
	private static final int colorBackGradientEnd = D.spiderGame ? 0xFF2586C2 : 0xFF33691E;
	/**
	 * One Path rebuilt for every shape. drawTiles reaches it as this.t because its parameter t
	 * shadows this field.
	 */
	private final Path t = new Path();
	/**
	 * Holds only the logo's uniform scale; the logo's position is applied to the canvas instead.
	 */
	private final Matrix m = new Matrix();

	public StartupBackgroundDrawable()
	{
		// Reserves room for about 70 more points, so building the longer logo outlines does not
		// keep growing the path's storage during drawing.
		t.incReserve(70);
	}

	@Override
	Drawable newInstance() {
		return new StartupBackgroundDrawable();
	}

	private void drawCardsLogo(Canvas canvas, int bw, int bh, int bl, int bt) {
		float lw = 1414.7f;
		float lh = 1331.4f;
		float lx = 1.0f;
		float ly = 0.4f;

		float ddx = bw - bw * .75f;
		float ddy = bh - bh * .75f;

		// Fits the 1414.7 x 1331.4 logo inside 75% of the bounds, keeping its aspect ratio. With
		// lx = 1.0, dx reduces to bl + bw - lw*s, so the logo's right edge meets the bounds' right
		// edge. With ly = 0.4, its bottom sits at bt + 0.85*bh. Example: bw 1000, bh 2000 gives s
		// = min(0.530, 1.127) = 0.530, a logo 750 wide and about 706 high, dx = bl + 250 and dy =
		// bt + 994.
		float s = Math.min((bw * .75f) / lw, (bh * .75f) / lh);
		float dx = bl + ddx * lx + bw * .75f - lw * s;
		float dy = bt + ddy * ly + bh * .75f - lh * s;

		// 1 card left
		p.reset();
		p.setAntiAlias(true);
		p.setStyle(Style.FILL);
		// Moving the canvas lets every path stay in logo units plus scale. The matching translate
		// at the end must run before returning, or the caller's canvas stays shifted.
		canvas.translate(dx, dy);
		m.reset();
		m.setScale(s, s);

		// Each card is drawn as a gray outline, then an inset colored face painted over it. Cards
		// come later in paint order than the ones they overlap.
		p.setColor(0xFF929093);
		t.rewind();
		t.moveTo(60.7f,382.1f);
		t.lineTo(508.8f,285.5f);
		t.cubicTo(550.3f,276.6f,591.1f,302.9f,600.1f,344.3f);
		t.lineTo(772.1f,1141.8f);
		t.cubicTo(781.0f,1183.2f,754.6f,1224.1f,713.2f,1233.0f);
		t.lineTo(265.0f,1329.7f);
		t.cubicTo(223.5f,1338.6f,182.7f,1312.3f,173.7f,1270.9f);
		t.lineTo(1.7f,473.3f);
		t.cubicTo(-7.2f,431.9f,19.2f,391.1f,60.7f,382.1f);

		// The transform scales the path's points in place. That is why the next shape starts with
		// rewind instead of reusing the path.
		t.transform(m);
		canvas.drawPath(t, p);

		p.setColor(0xFF9C2F13);
		t.rewind();
		t.moveTo(69.4f,412.6f);
		t.lineTo(515.2f,316.5f);
		t.cubicTo(539.2f,311.3f,562.8f,326.6f,568.0f,350.6f);
		t.lineTo(741.1f,1153.4f);
		t.cubicTo(746.3f,1177.4f,731.0f,1201.0f,707f,1206.2f);
		t.lineTo(261.2f,1302.3f);
		t.cubicTo(237.2f,1307.5f,213.6f,1292.2f,208.4f,1268.2f);
		t.lineTo(35.4f,465.3f);
		t.cubicTo(30.2f,441.4f,45.4f,417.7f,69.4f,412.6f);

		t.transform(m);
		canvas.drawPath(t, p);

		// 2 back left
		p.setColor(0xFF190F1E);
		t.rewind();
		t.moveTo(240.5f,696.0f);
		t.cubicTo(247.6f,728.8f,266.7f,748.9f,286.8f,768.2f);
		t.cubicTo(291.3f,772.6f,287.5f,776.9f,282.7f,773.8f);
		t.cubicTo(270.3f,765.8f,253.4f,755.9f,221.8f,762.7f);
		t.cubicTo(187.9f,770.0f,169.4f,804.7f,181.6f,861.2f);
		t.cubicTo(194.8f,922.2f,241.8f,959.4f,283.6f,950.4f);
		t.cubicTo(324.3f,941.6f,355.2f,895.9f,361.3f,869.2f);
		t.cubicTo(363.4f,859.9f,365.6f,853.5f,369.6f,852.6f);
		t.cubicTo(372.4f,852.0f,374.3f,855.1f,375.2f,859.7f);
		t.cubicTo(386.2f,910.6f,375.0f,962.8f,353.1f,981.6f);
		t.cubicTo(352.4f,982.2f,347.1f,989.7f,359.8f,989.7f);
		t.cubicTo(370.3f,989.7f,437.4f,980.7f,456.0f,962.5f);
		t.cubicTo(458.4f,960.1f,454.7f,957.0f,451.8f,956.9f);
		t.cubicTo(415.6f,955.9f,392.1f,880.9f,385.7f,851.5f);
		t.cubicTo(384.7f,847.0f,385.1f,843.3f,388.5f,842.6f);
		t.cubicTo(392.5f,841.7f,395.6f,845.2f,398.8f,849.3f);
		t.cubicTo(417.5f,873.1f,455.0f,901.6f,500.2f,891.9f);
		t.cubicTo(545.4f,882.2f,568.1f,822.9f,557.4f,773.2f);
		t.cubicTo(546.7f,723.5f,510.8f,688.7f,472.4f,696.9f);
		t.cubicTo(449.8f,701.8f,429.2f,721.6f,416.5f,733.8f);
		t.cubicTo(413.0f,736.9f,409.2f,733.0f,412.6f,729.3f);
		t.cubicTo(433.1f,706.6f,436.6f,684.5f,430.1f,654.0f);
		t.cubicTo(425.7f,633.7f,396.1f,595.1f,323.8f,610.7f);
		t.cubicTo(251.5f,626.3f,232.7f,659.9f,240.5f,696.0f);

		t.transform(m);
		canvas.drawPath(t, p);

		p.setColor(0xFF38282D);
		t.rewind();
		t.moveTo(313.3f,620.6f);
		t.cubicTo(254.7f,638.5f,244.6f,660.7f,248.6f,689.5f);
		t.cubicTo(249.9f,699.1f,254.7f,716.5f,263.5f,728.8f);
		t.cubicTo(281.1f,753.3f,308.3f,771.0f,294.5f,780.7f);
		t.cubicTo(282.3f,789.3f,259.5f,754.0f,215.9f,770.9f);
		t.cubicTo(192.2f,780.1f,178.5f,827.6f,190.3f,868.5f);
		t.cubicTo(201.6f,907.4f,239.6f,943.7f,271.5f,944.7f);
		t.cubicTo(284.5f,945.1f,302.6f,934.9f,308.9f,907.0f);
		t.cubicTo(314.3f,883.5f,307.9f,844.7f,317.4f,815.5f);
		t.cubicTo(329.2f,779.1f,351.8f,760.6f,364.2f,727.9f);
		t.cubicTo(374.9f,699.8f,376.6f,656.5f,373.7f,635.5f);
		t.cubicTo(369.8f,606.4f,327.7f,616.2f,313.3f,620.6f);
		// Starts a second, separate subpath that is filled in the same draw call as the first.
		t.moveTo(456.0f,717.6f);
		t.cubicTo(465.2f,722.2f,531.5f,855.3f,488.3f,857.5f);
		t.cubicTo(436.8f,860.1f,368.6f,800.8f,403.2f,761.1f);
		t.cubicTo(430.3f,730.1f,446.8f,712.9f,456.0f,717.6f);

		t.transform(m);
		canvas.drawPath(t, p);

		// 3 center
		p.setColor(0xFF929093);
		t.rewind();
		// Drawn after the left card and its symbol, so this card covers their overlapping parts.
		t.moveTo(673.4f,115.4f);
		t.lineTo(1117.6f,2.4f);
		t.cubicTo(1158.7f,-8.1f,1200.5f,16.7f,1211.0f,57.8f);
		t.lineTo(1412.3f,848.4f);
		t.cubicTo(1422.8f,889.5f,1397.9f,931.2f,1356.8f,941.7f);
		t.lineTo(912.6f,1054.7f);
		t.cubicTo(871.5f,1065.2f,829.7f,1040.4f,819.2f,999.3f);
		t.lineTo(617.9f,208.7f);
		t.cubicTo(607.4f,167.7f,632.3f,125.9f,673.4f,115.4f);

		t.transform(m);
		canvas.drawPath(t, p);

		p.setColor(0xFF0D739D);
		t.rewind();
		t.moveTo(683.3f,145.5f);
		t.lineTo(1125.3f,33.0f);
		t.cubicTo(1149.1f,27.0f,1173.3f,41.3f,1179.3f,65.1f);
		t.lineTo(1381.9f,861.0f);
		t.cubicTo(1388.0f,884.8f,1373.6f,909.0f,1349.8f,915.0f);
		t.lineTo(907.8f,1027.5f);
		t.cubicTo(884.0f,1033.6f,859.8f,1019.2f,853.8f,995.4f);
		t.lineTo(651.2f,199.5f);
		t.cubicTo(645.1f,175.7f,659.5f,151.6f,683.3f,145.5f);

		t.transform(m);
		canvas.drawPath(t, p);

		// 4 back right
		p.setColor(0xFF9C2F13);
		t.rewind();
		t.moveTo(1000.9f,415.6f);
		t.cubicTo(1035.8f,317.9f,1197.3f,298.7f,1231.7f,448.1f);
		t.cubicTo(1250.6f,530.2f,1199.5f,584.6f,1156.6f,628.6f);
		t.cubicTo(1115.1f,671.3f,1072.8f,715.8f,1071.5f,735.5f);
		t.cubicTo(1062.8f,718.4f,1002.5f,691.4f,950.3f,669.5f);
		t.cubicTo(893.3f,645.6f,822.4f,624.7f,804.6f,542.3f);
		t.cubicTo(772.2f,392.1f,926.7f,341.3f,1000.9f,415.6f);

		t.transform(m);
		canvas.drawPath(t, p);

		p.setColor(0xFFA0514D);
		t.rewind();
		t.moveTo(1058.5f,362.4f);
		t.cubicTo(1001.6f,395.8f,1008.3f,441.2f,1040.9f,465.1f);
		t.cubicTo(1057.6f,477.4f,1116.2f,519.5f,1137.9f,559.2f);
		// The start point is repeated as the first control point, which makes the curve leave it
		// along the line toward the second control point.
		t.cubicTo(1158.5f,596.8f,1142.7f,632.4f,1142.7f,632.4f);
		t.cubicTo(1142.7f,632.4f,1248.6f,531.9f,1227.3f,455.1f);
		t.cubicTo(1197.4f,347.7f,1115.5f,329.0f,1058.5f,362.4f);

		t.transform(m);
		canvas.drawPath(t, p);

		// 5 front right
		p.setColor(0xFF929093);
		t.rewind();
		// The front card comes after the back card's heart shape, so it covers part of that shape.
		t.moveTo(402.6f,393.9f);
		t.lineTo(819.3f,202.8f);
		t.cubicTo(857.9f,185.1f,903.5f,202.0f,921.1f,240.5f);
		t.lineTo(1261.4f,982.0f);
		t.cubicTo(1279.1f,1020.5f,1262.1f,1066.1f,1223.6f,1083.8f);
		t.lineTo(806.9f,1274.9f);
		t.cubicTo(768.3f,1292.6f,722.7f,1275.7f,705.1f,1237.2f);
		t.lineTo(364.8f,495.7f);
		t.cubicTo(347.1f,457.2f,364.0f,411.6f,402.6f,393.9f);

		t.transform(m);
		canvas.drawPath(t, p);

		p.setColor(0xFFAA720F);
		t.rewind();
		t.moveTo(417.7f,421.8f);
		t.lineTo(832.2f,231.6f);
		t.cubicTo(854.5f,221.4f,880.9f,231.2f,891.1f,253.4f);
		t.lineTo(1233.6f,999.8f);
		t.cubicTo(1243.8f,1022.1f,1234.0f,1048.5f,1211.8f,1058.7f);
		t.lineTo(797.3f,1248.9f);
		t.cubicTo(775.0f,1259.1f,748.6f,1249.3f,738.4f,1227.1f);
		t.lineTo(395.9f,480.6f);
		t.cubicTo(385.7f,458.3f,395.4f,432.0f,417.7f,421.8f);

		t.transform(m);
		canvas.drawPath(t, p);

		// 6 trefoil
		p.setColor(0xFF030304);
		t.rewind();
		// The trefoil's dark body comes before its lighter highlight, which must be painted on
		// top.
		t.moveTo(851.0f,594.4f);
		t.cubicTo(803.0f,585.3f,744.2f,577.5f,733.8f,564.5f);
		t.cubicTo(736.3f,581.4f,703.3f,630.9f,676.0f,674.6f);
		t.cubicTo(643.0f,727.5f,609.9f,776.6f,642.6f,840.9f);
		t.cubicTo(700.6f,955.0f,830.0f,899.2f,840.7f,811.2f);
		t.cubicTo(853.4f,842.4f,871.3f,902.3f,846.6f,921.9f);
		t.cubicTo(844.4f,923.6f,843.4f,928.6f,846.6f,928.7f);
		t.cubicTo(875.5f,929.2f,932.3f,897.2f,940.4f,891.1f);
		t.cubicTo(950.3f,883.7f,938.4f,883.8f,937.5f,883.8f);
		t.cubicTo(910.9f,882.0f,874.2f,849.1f,852.6f,806.5f);
		t.cubicTo(928.3f,857.5f,1052.7f,792.6f,1000.5f,676.7f);
		t.cubicTo(970.8f,610.3f,903.6f,604.3f,851.0f,594.4f);

		t.transform(m);
		canvas.drawPath(t, p);

		p.setColor(0xFF554C57);
		t.rewind();
		t.moveTo(738.6f,576.5f);
		t.cubicTo(738.6f,576.5f,734.2f,592.1f,714.4f,625.6f);
		t.cubicTo(687.3f,671.6f,648.6f,727.5f,639.5f,765.3f);
		t.cubicTo(631.5f,798.1f,648.4f,881.7f,725.6f,898.5f);
		t.cubicTo(794.0f,913.4f,773.3f,819.4f,796.7f,767.1f);
		t.cubicTo(834.0f,683.8f,916.6f,622.1f,783.6f,591.8f);
		t.cubicTo(755.9f,585.4f,738.6f,576.5f,738.6f,576.5f);

		t.transform(m);
		canvas.drawPath(t, p);

		// Undoes the earlier translate, restoring the caller's canvas offset.
		canvas.translate(-dx, -dy);
	}

	private void drawBackGradient(Canvas canvas, float l, float t, float r, float b) {
		// The reset clears the anti-alias and fill settings left by other layers. The gradient
		// runs from the top edge to the bottom edge at a fixed x, so the color changes only
		// vertically. CLAMP holds the end colors outside that span.
		p.reset();
		p.setShader(new LinearGradient(l, t, l, b,
				colorBackGradientStart, colorBackGradientEnd,
				TileMode.CLAMP));
		canvas.drawRect(l, t, r, b, p);
		// Removes the shader so later uses of p do not inherit the gradient.
		p.setShader(null);
	}

    // Covers the bounds with a pattern of translucent diamonds
    private void drawTiles(Canvas canvas, float l, float t, float r, float b) {

        float w = r - l;
        float h = b - t;
        // Scales a 512-unit design by the longer side, so the grid keeps its proportions and is
        // centered as a square over the bounds. Example: 1080 x 1920 gives k = 3.75, tiles 363.75
        // x 686.25, startX = l - 480 and startY = t - 510.
        float size = Math.max(w, h);
        float k = size / 512.f;
        float tw = 97 * k;
        float th = 183 * k;
        float tw2 = tw / 2;
        float th2 = th / 2;
        float startX = l - 16 * k - (size - w) / 2;
        float startY = t - 136 * k - (size - h) / 2;

        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Style.FILL);
        // The translucent black darkens the gradient slightly, more for the non-spider variant.
        p.setColor(D.spiderGame ? 0x19000000 : 0x2E000000);
        for (float y = startY; y < b; y = y + th) {
            // Skips rows that end above the top edge, because the grid starts above and left of
            // the bounds.
            if (y + th < t)
                continue;
            for (float x = startX; x < r; x = x + tw) {
                // Skips columns that end before the left edge, for the same reason.
                if (x + tw < l)
                    continue;
                this.t.rewind();
                // Traces a diamond inside the tile's tw x th cell, starting at its left vertex, so
                // neighboring diamonds touch only at their side points.
                this.t.moveTo(x , y + th2);
                this.t.rLineTo( tw2, -th2);
                this.t.rLineTo( tw2,  th2);
                this.t.rLineTo(-tw2,  th2);
                this.t.rLineTo(-tw2, -th2);
                canvas.drawPath(this.t, p);
            }
        }
    }

	private void drawLightGradient(Canvas canvas, float l, float t, float r, float b) {
		float w = r - l;
		float h = b - t;
		// The glow is centered horizontally and 72% of the way down, with a radius of 55% of the
		// shorter side. Example: 1080 x 1920 gives center (l + 540, t + 1382.4) and radius 594.
		// Alpha fades from 0x6E to 0 at the radius, and CLAMP keeps it transparent beyond that.
		float size = Math.min(w, h) * .55f;
		p.reset();
		p.setShader(new RadialGradient(l + w * .5f, t + h * .72f, size,
				0x6E8BC34A, 0x008BC34A, TileMode.CLAMP));
		canvas.drawRect(l, t, r, b, p);
		p.setShader(null);
	}

	@Override
	public int getOpacity() {
		// Reported as opaque because the first layer fills the whole bounds with fully opaque
		// gradient colors.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void customDraw(Canvas canvas, Rect bounds) {

		// Layer order matters: each later call paints over the ones before it, and the logo goes
		// last so it sits on top.
		drawBackGradient(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
		drawTiles(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
		if (!D.spiderGame)
			drawLightGradient(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
		if (StartupV2.legacyStartup)
			drawCardsLogo(canvas, bounds.width(), bounds.height(), bounds.left, bounds.top);
	}
}
