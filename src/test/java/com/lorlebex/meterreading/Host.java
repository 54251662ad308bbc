package com.lorlebex.meterreading;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * The Android host's part, played in Robolectric: a device with a back camera, a preview surface
 * that becomes available, and pictures delivered as NV21 preview frames.
 */
final class Host {
    private Host() {
    }

    static void installBackCamera(Context context) {
        // Both the camera feature flag and a registered camera 0 facing back are set up.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    static BufferedImage picture(String name) throws IOException {
        // Pictures are classpath resources under /pictures/. A missing name gives a null stream,
        // which ImageIO.read refuses with an IllegalArgumentException.
        try (InputStream in = Host.class.getResourceAsStream("/pictures/" + name)) {
            return ImageIO.read(in);
        }
    }

    static BufferedImage picture(File file) throws IOException {
        return ImageIO.read(file);
    }

    /** The picture scaled to width x height, as an NV21 frame. */
    static byte[] nv21(BufferedImage picture, int width, int height) {
        // Scales to exactly width x height, so the aspect ratio is not kept.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        // NV21 is a full Y plane followed by interleaved chroma at half resolution in both
        // directions: 640 x 480 gives 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // Uses the BT.601 limited-range integer formula, so Y falls in 16 to 235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
                // Each 2 x 2 block gets one chroma pair, taken from its top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Each chroma row is width bytes long, holding width / 2 pairs. For width 640
                    // and height 480, y = 2 and x = 4 give 307200 + 640 + 4 = 307844.
                    int uv = width * height + (y / 2) * width + x;
                    // NV21 stores V (Cr) before U (Cb) in each pair.
                    yuv[uv] = (byte) (((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /** The live camera preview inside a meter reading view. */
    static LiveCameraView preview(MeterReadingView view) {
        // Relies on the camera preview being the view's first child.
        return (LiveCameraView) view.getChildAt(0);
    }

    /** The preview surface becomes available, which starts the camera preview. */
    static void surfaceAvailable(CameraPreviewView preview) {
        // No surface texture is passed; only the preview's current size reaches the listener.
        preview.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(null, preview.getWidth(), preview.getHeight());
    }

    static Camera camera(LiveCameraView preview) {
        return ReflectionHelpers.getField(preview, "camera");
    }

    /** Delivers one preview frame and waits until the view has processed it. */
    static void deliverFrame(LiveCameraView preview, BufferedImage picture) throws InterruptedException {
        Camera camera = camera(preview);
        Camera.Size size = camera.getParameters().getPreviewSize();
        ShadowCamera shadow = shadowOf(camera);
        // The view hands a buffer back with addCallbackBuffer when it has finished a frame. The
        // loop waits for that, for at most 3000 x 10 ms = 30 s.
        int returned = shadow.getAddedCallbackBuffers().size();
        shadow.invokePreviewCallback(nv21(picture, size.width, size.height));
        for (int i = 0; i < 3000 && shadow.getAddedCallbackBuffers().size() == returned; i++) {
            Thread.sleep(10);
        }
        // Runs whatever the frame's processing posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
