/*
 * Builds a closed polygon with one vertex per bin, spaced evenly round the centre. Each vertex
 * sits at a quarter of the shorter side, pushed out by the bin's magnitude. All segments are drawn
 * in one drawLines call.
 */
package com.ixdalio.radiocent.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixdalio.radiocent.view.visualizer.FFTData;

/**
 * A closed ring round the middle whose radius at each angle follows the bin drawn there.
 */
public class CircleRenderer extends Renderer {

    private final Paint paint;
    private final boolean cycleColor;

    public CircleRenderer(Paint paint, boolean cycleColor) {
        this.paint = paint;
        this.cycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, FFTData data, Rect rect) {
        if (cycleColor) {
            cycleColor(paint);
        }
        int bins = binCount(data);
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        // Uses four floats per segment (x0, y0, x1, y1) in the layout drawLines expects, with one
        // segment per bin.
        float[] points = new float[bins * 4];
        for (int i = 0; i < bins; i++) {
            // Wraps the last bin back to 0 so the final segment closes the ring.
            int next = (i + 1) % bins;
            point(points, i * 4, rect, radius * (1 + magnitude(data, i)), i, bins);
            // The end point repeats the next segment's start point, because drawLines needs both
            // ends of every segment.
            point(points, i * 4 + 2, rect, radius * (1 + magnitude(data, next)), next, bins);
        }
        canvas.drawLines(points, paint);
    }

    /**
     * Writes x at index at and y at index at + 1. The angle comes from the bin index, so a
     * vertex's angle stays the same whichever segment it belongs to.
     */
    private static void point(float[] points, int at, Rect rect, float radius, int i, int bins) {
        double angle = 2 * Math.PI * i / bins;
        points[at] = rect.centerX() + radius * (float) Math.cos(angle);
        points[at + 1] = rect.centerY() + radius * (float) Math.sin(angle);
    }
}
