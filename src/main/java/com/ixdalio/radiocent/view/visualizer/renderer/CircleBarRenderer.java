/*
 * Draws one radial line per bar, starting on a circle of a quarter of the shorter side and
 * pointing outwards. With cycleColor set, the paint's hue advances once per frame before drawing.
 */
package com.ixdalio.radiocent.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixdalio.radiocent.view.visualizer.FFTData;

/**
 * A bar for every divisions-th bin, pointing outwards from a circle in the middle.
 */
public class CircleBarRenderer extends Renderer {

    private final Paint paint;
    private final int divisions;
    private final boolean cycleColor;

    public CircleBarRenderer(Paint paint, int divisions, boolean cycleColor) {
        this.paint = paint;
        this.divisions = divisions;
        this.cycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, FFTData data, Rect rect) {
        if (cycleColor) {
            cycleColor(paint);
        }
        // Bins are sampled every divisions-th one, as in BarGraphRenderer, with the remainder
        // dropped.
        int bars = binCount(data) / divisions;
        // A full-magnitude bar reaches twice this radius, which is half the shorter side, so no
        // bar leaves the rectangle.
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        for (int i = 0; i < bars; i++) {
            // Angle 0 points right. Because screen y grows downward, increasing angles go
            // clockwise.
            double angle = 2 * Math.PI * i / bars;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // The length runs from radius to 2 × radius. For example, r = 100 with magnitude 0.5
            // gives an outer end 150 px from the centre.
            float length = radius * (1 + magnitude(data, i * divisions));
            canvas.drawLine(rect.centerX() + radius * cos, rect.centerY() + radius * sin,
                    rect.centerX() + length * cos, rect.centerY() + length * sin, paint);
        }
    }
}
