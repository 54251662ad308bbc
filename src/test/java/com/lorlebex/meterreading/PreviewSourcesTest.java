/*
 * Checks MeterReadingView with its non-camera picture sources. A drawable resource must be shown
 * as the preview and fed to the reader, a video asset must have its frames read, and a missing
 * asset must report an error; building an image view must also leave a later live camera view able
 * to start. Each test builds the view and shows it in a Robolectric activity through show. Where
 * frames must flow, start then fires the surface callbacks. Results arrive through the shared
 * Recorder, whose lists the polling loops watch.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
public class PreviewSourcesTest {
    /**
     * Built per test instance, and JUnit makes a new instance for each test method, so every test
     * gets its own activity and Recorder and never sees another test's reports.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder recorder = new Recorder();

    /** Enables the view and shows it in the activity; the preview surface is not yet there. */
    private CameraPreviewView show(MeterReadingView view) {
        view.setNumberOfCounters(1);
        view.setCameraViewListener(recorder);
        view.setMeterReadingViewListener(recorder);
        view.enableView();
        activity.setContentView(view);
        // Idling the main looper runs the layout and any work posted by enableView and
        // setContentView, so the view has its size before the preview is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the preview of whichever source the constructor chose; the cast fails if it
        // is not a CameraPreviewView.
        return (CameraPreviewView) view.getChildAt(0);
    }

    /**
     * Also brings the preview surface up. Robolectric's fake holder only stores the callbacks, so
     * each one is called by hand with surfaceChanged and the surface view's laid-out width and
     * height, as the system would when the surface gets its size.
     */
    private CameraPreviewView start(MeterReadingView view) {
        CameraPreviewView preview = show(view);
        SurfaceView surface = preview.surfaceView;
        shadowOf(surface).getFakeSurfaceHolder().getCallbacks()
                .forEach(callback -> callback.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight()));
        return preview;
    }

    @Test
    public void drawableSourceFeedsItsPictureToTheReader() throws Exception {
        MeterReadingView view = new MeterReadingView(activity, android.R.drawable.star_big_on);
        // The picture at an odd width and height.
        ((ImageCameraView) view.getChildAt(0)).setBitmap(Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.star_big_on), 47, 45, false));
        CameraPreviewView preview = start(view);
        // The preview width follows the 47-pixel bitmap set above, not the resource's own size.
        assertEquals(47, preview.previewWidth);
        view.initiateManualCapture();
        // Polls up to 50 rounds of 100 ms, about five seconds, idling the main looper each round
        // so listener calls posted to it get delivered; the loop ends at the first reading report.
        for (int i = 0; i < 50 && recorder.metadata.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Metadata.CaptureType.MANUAL, recorder.lastCapture());
        // The debug image handed to the listener has the preview's width, here 47.
        assertEquals(preview.previewWidth, recorder.images.get(0).getWidth());
        view.disableView();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawableSourceDrawsItsPictureInThePreviewRectangle() {
        CameraPreviewView preview = show(new MeterReadingView(activity, android.R.drawable.star_big_on));
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(drawn));
        // The expected picture is painted as the preview should be: black everywhere, then the
        // resource picture stretched into getPreviewRect(). sameAs needs both bitmaps to match in
        // size, config and every pixel.
        Bitmap expected = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.star_big_on), null, preview.getPreviewRect(), null);
        assertTrue(expected.sameAs(drawn));
    }

    @Test
    public void liveViewStartsAfterAnImageViewWasBuilt() {
        Host.installBackCamera(activity);
        MeterReadingView live = new MeterReadingView(activity);
        // An image-backed view is built but never shown, between building and showing the live
        // view. The test then checks that the live view still gets its ready event and that its
        // camera is previewing.
        new MeterReadingView(activity, android.R.drawable.star_big_on);
        show(live);
        Host.surfaceAvailable(Host.preview(live));
        assertTrue(recorder.events.contains("ready"));
        assertTrue(shadowOf(Host.camera(Host.preview(live))).isPreviewing());
    }

    @Test
    public void videoAssetSourceFeedsItsFramesToTheReader() throws Exception {
        // The video source's frames are set up before the view is built, from the top-left 639 by
        // 479 part of number.png.
        HostMediaMetadataRetriever.play(Host.picture("number.png").getSubimage(0, 0, 639, 479));
        MeterReadingView view = new MeterReadingView(activity, "meter.mp4");
        // Five integer digits match the five characters of the expected reading "04721".
        view.setIntegerDigits(5);
        start(view);
        for (int i = 0; i < 50 && recorder.metadata.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Metadata.CaptureType.OCR, recorder.lastCapture());
        // First report, first counter: the raw string keeps the leading zero.
        assertEquals("04721", recorder.readings.get(0).get(0).rawReadingString());
        view.disableView();
    }

    @Test
    public void videoAssetSourceReportsAnAssetItCannotOpen() {
        // The asset name comes in through an attribute set, the route XML layouts take, rather
        // than through the string constructor.
        MeterReadingView view = new MeterReadingView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.videoAssetName, "missing.mp4").build());
        // The attribute alone is enough for the view to pick the video preview as its child.
        assertTrue(view.getChildAt(0) instanceof VideoPreviewView);
        start(view);
        // Starting the surface with an asset that cannot be opened must give the error callback
        // and never the ready one.
        assertTrue(recorder.events.contains("error"));
        assertFalse(recorder.events.contains("ready"));
    }
}
