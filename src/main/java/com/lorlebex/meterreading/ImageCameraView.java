package com.lorlebex.meterreading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A mock-up of the live camera view which uses arbitrary bitmaps instead of live camera frames.
 *
 */
class ImageCameraView extends CameraPreviewView {
    private Timer frameTimer;
    private Bitmap previewBitmap;

    public ImageCameraView(Context context) {
        super(context, false);
    }

    @Override
    protected boolean startPreview() {
        // Draws the bitmap once so the surface is not blank before the first frame.
        Canvas canvas = surfaceView.getHolder().lockCanvas();
        canvas.drawBitmap(previewBitmap, null, canvas.getClipBounds(), null);
        surfaceView.getHolder().unlockCanvasAndPost(canvas);

        // A daemon timer: the first frame comes after 120 ms, then one every 100 ms. Every tick
        // converts the whole bitmap again.
        frameTimer = new Timer(true);
        frameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(previewListener != null && previewWidth > 0 && previewHeight > 0 && previewBitmap != null) {
                    // previewWidth and previewHeight come from the bitmap in openCamera, so
                    // getPixels reads the full image.
                    YuvFrame frame = new YuvFrame(bitmapToYuv(previewWidth, previewHeight, previewBitmap),previewWidth, previewHeight,0);
                    previewListener.onFrame(ImageCameraView.this, frame);
                }
            }
            private byte[] bitmapToYuv(int width, int height, final Bitmap bitmap) {
                final int[] argb = new int[width * height];
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                // NV21 needs a full-size Y plane plus a quarter-size V/U pair, e.g. 640x480 needs
                // 460,800 bytes.
                final byte[] yuv = new byte[width * height * 3 / 2];
                convertRgbToYuv(yuv, argb, width, height);
                return yuv;
            }

            /**
             * Convert a RGB color array to YUV (NV21).
             *
             * @param yuv    The array to convert to.
             * @param argb   The source array.
             * @param width  The width of the image.
             * @param height The height of the image.
             */
            void convertRgbToYuv(final byte[] yuv, final int[] argb, final int width, final int height) {
                final int frameSize = width * height;
                int yIndex = 0;
                int uvIndex = frameSize;
                int R;
                int G;
                int B;
                int Y;
                int U;
                int V;
                int index = 0;
                for (int j = 0; j < height; j++) {
                    uvIndex = frameSize + (j / 2) * width;
                    for (int i = 0; i < width; i++) {
                        R = (argb[index] & 0xff0000) >> 16;
                        G = (argb[index] & 0xff00) >> 8;
                        B = (argb[index] & 0xff) >> 0;
                        // These are integer limited-range coefficients; white (255,255,255) gives
                        // Y 235, U 128 and V 128. Alpha is ignored.
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                        V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                        // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                        //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                        //    pixel AND every other scanline.
                        yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                        // Each full 2x2 block takes its chroma from its top-left pixel; an odd last
                        // column or row has no chroma pair. V is written before U, as NV21 requires.
                        if (j % 2 == 0 && i % 2 == 0 && i + 1 < width && j + 1 < height) {
                            yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                            yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                        }
                        index++;
                    }
                }
            }
        }, 120, 100);
        return true;
    }

    @Override
    protected void stopPreview() {
        if(frameTimer != null) {
            frameTimer.cancel();
        }
    }

    @Override
    protected CameraState openCamera() {
        // setBitmap must be called first; without a bitmap the view reports NO_CAMERA.
        if(previewBitmap != null) {
            previewHeight = previewBitmap.getHeight();
            previewWidth = previewBitmap.getWidth();
        }
        return previewBitmap != null ? CameraState.OK : CameraState.NO_CAMERA;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (previewBitmap != null) {
            // The bitmap is drawn into the preview rectangle before the child views.
            canvas.drawBitmap(previewBitmap, null, getPreviewRect(), null);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void releasePreview() {
        if(frameTimer != null) {
            frameTimer.cancel();
            frameTimer.purge();
            frameTimer = null;
        }
    }

    public void setBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
    }


    @Override
    void applyFocusMode() {
    }


    @Override
    boolean focusOnRegions(List<RectF> regions) {
        return false;
    }

    @Override
    void setContinuousFocusPreferred(boolean enabled) {
    }

    @Override
    boolean cancelAutoFocus() {
        return false;
    }

    @Override
    public boolean setTorchEnabled(boolean enabled) {
        return false;
    }

    @Override
    boolean disableAutoFocus() {
        return false;
    }

    @Override
    boolean enableAutoFocus() {
        return false;
    }

    @Override
    String getFocusMode() {
        return null;
    }

    @Override
    public int getDisplayRotation() {
        return 0;
    }

    @Override
    public boolean hasTorch() {
        return false;
    }

    @Override
    boolean isAutoFocusEnabled() {
        return false;
    }

    @Override
    boolean isAutoFocusing() {
        return false;
    }

    @Override
    public boolean isTorchOn() {
        return false;
    }
}
