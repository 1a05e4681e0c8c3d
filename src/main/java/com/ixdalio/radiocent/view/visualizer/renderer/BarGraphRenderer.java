/*
 * Draws one vertical line per bar, each at the centre of an equal-width slot and as long as the
 * sampled bin's magnitude times the rectangle's height.
 */
package com.ixdalio.radiocent.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixdalio.radiocent.view.visualizer.FFTData;

/**
 * A bar for every divisions-th bin, hanging from the top edge or rising from the bottom one.
 */
public class BarGraphRenderer extends Renderer {

    private final int divisions;
    private final Paint paint;
    private final boolean top;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        this.divisions = divisions;
        this.paint = paint;
        this.top = top;
    }

    @Override
    public void render(Canvas canvas, FFTData data, Rect rect) {
        // Uses integer division, so leftover bins are dropped. For example, 512 bins with
        // divisions 4 give 128 bars sampling bins 0, 4, 8 … 508.
        int bars = binCount(data) / divisions;
        for (int i = 0; i < bars; i++) {
            // Centres each bar in its slot. For example, with 128 bars across 1024 px, bar 0 sits
            // at 4 px and bar 1 at 12 px.
            float x = rect.left + rect.width() * (i + 0.5f) / bars;
            // A magnitude of 1 spans the full height and a magnitude of 0 draws a zero-length
            // line.
            float height = magnitude(data, i * divisions) * rect.height();
            if (top) {
                canvas.drawLine(x, rect.top, x, rect.top + height, paint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, paint);
            }
        }
    }
}
