package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Represents a camera frame in the YUV format.
 */
class YuvFrame {
    private static final String TAG = "com.lorlebex.meterreading.e";

    private final byte[] data;
    private final int height;
    private final int width;
    private int rotation;

    /**
     * instance constructor method.
     *
     * @param data     in the YUV format
     * @param width    width of the frame
     * @param height   height of the frame
     * @param rotation rotation in degrees: 0, 90, 180, 270
     */
    YuvFrame(final byte[] data, final int width, final int height, final int rotation) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.rotation = rotation;

        // A wrong buffer length is only logged. The frame is still built, so later reads may fail.
        // A 640x480 frame expects 460800 bytes.
        if (data.length != (int) (width * height * 1.5)) {
            Log.e(TAG, "buffer length mismatch! Expected: " + (width * height * 1.5) + " got: " + data.length);
        }
    }

    byte[] getData() {
        return data;
    }

    int getHeight() {
        return height;
    }

    int getRotation() {
        return rotation;
    }

    int getWidth() {
        return width;
    }

    /**
     * Transforms this Object to a Bitmap.
     *
     * @return Bitmap representation of this Frame
     */
    Bitmap toBitmap() {
        // The data is read as NV21, which needs the full luma plane followed by interleaved
        // chroma.
        YuvImage img = new YuvImage(data, ImageFormat.NV21, width, height, null);
        return decodeRotated(img, rotation, new Rect(0, 0, width, height));
    }

    private Bitmap decodeRotated(
            YuvImage img,
            int rotationInDegrees,
            Rect boundingRectangle
    ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame goes through a JPEG at quality 100 and is decoded again, because YuvImage
        // cannot produce a Bitmap directly.
        img.compressToJpeg(boundingRectangle, 100, out);
        Matrix matrix = new Matrix();

        // The image is turned by the frame rotation so the debug bitmap appears upright.
        // createBitmap swaps width and height for 90 and 270.
        matrix.postRotate(rotationInDegrees);
        byte[] imageBytes = out.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        bmp = Bitmap.createBitmap(
                bmp,
                0,
                0,
                bmp.getWidth(),
                bmp.getHeight(),
                matrix,
                true
        );
        return bmp;
    }
}
