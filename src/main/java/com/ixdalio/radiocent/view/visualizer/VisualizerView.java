/*
 * Holds the last FFT byte block and an ordered list of renderers. Each updateVisualizerFFT stores
 * the block and invalidates the view. onDraw wraps the block in FFTData and passes it, with the
 * view's full bounds, to every renderer in list order, so a later renderer paints over an earlier
 * one. Nothing is drawn until the first block arrives.
 */
package com.ixdalio.radiocent.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixdalio.radiocent.view.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the latest FFT block of the playing stream through each added renderer, in the order
 * they were added.
 */
public class VisualizerView extends View {

    private final List<Renderer> renderers = new ArrayList<Renderer>();
    /**
     * Reused on every frame, so drawing allocates no new bounds.
     */
    private final Rect rect = new Rect();
    private byte[] fftBytes;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateVisualizerFFT(byte[] bytes) {
        // The array is kept by reference and read again at the next draw.
        fftBytes = bytes;
        invalidate();
    }

    public void addRenderer(Renderer renderer) {
        renderers.add(renderer);
    }

    public void clearRenderers() {
        renderers.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fftBytes == null) {
            return;
        }
        // The bounds are reset on each draw so that a size change takes effect on the next frame.
        rect.set(0, 0, getWidth(), getHeight());
        FFTData data = new FFTData(fftBytes);
        for (Renderer renderer : renderers) {
            renderer.render(canvas, data, rect);
        }
    }
}
