/*
 * Replaces the SurfaceView shadow so that its holder hands out drawable canvases, which lets views
 * that render to a SurfaceView run under Robolectric.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's display surface: a surface view whose holder can be drawn on, as on a device. */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    /**
     * Robolectric injects the real SurfaceView, whose current size sets the canvas size.
     */
    @RealObject
    private SurfaceView surfaceView;

    /**
     * There is one holder per shadow, and getHolder and getFakeSurfaceHolder both return it.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // Each lock returns a new bitmap canvas. Math.max(1, …) keeps a 0 x 0 view, such as
            // one not yet laid out, from asking for a zero-sized bitmap, which Bitmap.createBitmap
            // rejects.
            return new Canvas(Bitmap.createBitmap(Math.max(1, surfaceView.getWidth()), Math.max(1, surfaceView.getHeight()),
                    Bitmap.Config.ARGB_8888));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
