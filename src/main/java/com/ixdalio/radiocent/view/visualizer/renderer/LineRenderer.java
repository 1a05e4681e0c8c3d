/*
 * Draws a polyline with one vertex per bin, spread from the left edge to the right. Each bin's
 * magnitude sets the vertex's height above the bottom. The mean magnitude over all bins picks
 * between the normal paint and the flash paint. With cycleColor set, only the normal paint's hue
 * changes.
 */
package com.ixdalio.radiocent.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixdalio.radiocent.view.visualizer.FFTData;

/**
 * A line through the bins from left to right, drawn with the flash paint while the block is
 * loud.
 */
public class LineRenderer extends Renderer {

    private static final float FLASH_LEVEL = 0.5f;

    private final Paint paint;
    private final Paint flashPaint;
    private final boolean cycleColor;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        this.paint = paint;
        this.flashPaint = flashPaint;
        this.cycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, FFTData data, Rect rect) {
        if (cycleColor) {
            cycleColor(paint);
        }
        int bins = binCount(data);
        // Makes bins - 1 segments of four floats each, because inner vertices are shared by two
        // segments.
        float[] points = new float[(bins - 1) * 4];
        float level = 0;
        for (int i = 0; i < bins; i++) {
            float magnitude = magnitude(data, i);
            // Summing magnitude / bins gives the mean magnitude of the block.
            level += magnitude / bins;
            // Puts the first bin on the left edge and the last on the right edge. For example, 3
            // bins across 100 px sit at x = 0, 50 and 100.
            float x = rect.left + rect.width() * i / (bins - 1f);
            float y = rect.bottom - magnitude * rect.height();
            if (i > 0) {
                // This vertex is the end of segment i - 1.
                points[i * 4 - 2] = x;
                points[i * 4 - 1] = y;
            }
            if (i < bins - 1) {
                // This vertex is the start of segment i. The last vertex only ends a segment.
                points[i * 4] = x;
                points[i * 4 + 1] = y;
            }
        }
        // For example, a mean of 0.6 exceeds 0.5 and draws with flashPaint, while a mean of 0.4
        // uses paint.
        canvas.drawLines(points, level > FLASH_LEVEL ? flashPaint : paint);
    }
}
