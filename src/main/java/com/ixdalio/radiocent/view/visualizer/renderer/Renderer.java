package com.ixdalio.radiocent.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixdalio.radiocent.view.visualizer.FFTData;

/**
 * Draws one FFT block into a rectangle. The bytes hold frequency bins as pairs of signed real and
 * imaginary parts (bin k at 2k and 2k+1).
 */
public abstract class Renderer {

    // decibels of the largest possible bin, 128 in both parts
    private static final double MAX_DB = 10 * Math.log10(2 * 128 * 128 + 1);

    private float hue;

    public abstract void render(Canvas canvas, FFTData data, Rect rect);

    protected static int binCount(FFTData data) {
        return data.bytes.length / 2;
    }

    /**
     * Loudness of bin k in decibels, scaled to 0..1.
     */
    protected static float magnitude(FFTData data, int k) {
        float re = data.bytes[2 * k];
        float im = data.bytes[2 * k + 1];
        return (float) (10 * Math.log10(re * re + im * im + 1) / MAX_DB);
    }

    /**
     * Moves the paint's colour a little further round the colour wheel, keeping its alpha.
     */
    protected void cycleColor(Paint paint) {
        hue = (hue + 2) % 360;
        int alpha = paint.getAlpha();
        paint.setColor(Color.HSVToColor(new float[] { hue, 0.6f, 1f }));
        paint.setAlpha(alpha);
    }
}
