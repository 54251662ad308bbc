/*
 * Drives MeterReadingView on an emulated back camera in a plain activity. One Recorder listens for
 * camera, reading and barcode events, and picture frames are fed until a capture arrives. The
 * tests cover OCR capture and the three timeouts, manual capture, invalid configuration, camera
 * errors, region-of-interest checks and masking, the debug overlay tap sequence, torch and focus
 * control, saving and restoring state, and XML attributes. Helpers enforce one order: install
 * camera, construct, configure, set listeners, enable, show, idle the looper, then make the
 * surface available.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingViewTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh recorder and activity.
     */
    private final Recorder recorder = new Recorder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A meter reading view on the live camera of a plain activity, with its preview running. */
    private MeterReadingView liveView(Consumer<MeterReadingView> configure) {
        // Enabling before showing means that the camera is opened before layout. The looper idle
        // runs layout, and only then does the surface callback start the preview.
        MeterReadingView view = configuredView(configure);
        view.enableView();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        Host.surfaceAvailable(Host.preview(view));
        return view;
    }

    /** A meter reading view on the live camera, configured and listened to, not yet enabled or shown. */
    private MeterReadingView configuredView(Consumer<MeterReadingView> configure) {
        // The camera is installed before construction, so the view sees a back camera when it is
        // enabled.
        Host.installBackCamera(activity);
        MeterReadingView view = new MeterReadingView(activity);
        view.setNumberOfCounters(1);
        view.setIntegerDigits(5);
        view.setFractionDigits(0);
        // Runs after the defaults of 1 counter, 5 integer digits and 0 fraction digits, so a test
        // can override them, for example with setIntegerDigits(6).
        configure.accept(view);
        // Listeners are set last, so no event is missed once the preview starts.
        view.setCameraViewListener(recorder);
        view.setMeterReadingViewListener(recorder);
        view.setBarcodeReadingViewListener(recorder);
        return view;
    }

    /** Feeds up to the given number of frames, stopping at the first capture. */
    private void feed(MeterReadingView view, BufferedImage picture, int frames) throws Exception {
        // Stops at the first capture of any type, so later frames cannot overwrite the recorded
        // result.
        for (int i = 0; i < frames && recorder.lastCapture() == null; i++) {
            Host.deliverFrame(Host.preview(view), picture);
            Thread.sleep(60);
        }
    }

    /**
     * Reads the private layer field of the view by reflection, then that layer's mode field.
     */
    private static VisualizationMode mode(MeterReadingView view, String layer) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, layer), "mode");
    }

    /**
     * A plain white 640 x 480 picture with nothing to read, used as a meter that has left the
     * view.
     */
    private static BufferedImage blank() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        return image;
    }

    @Test
    public void readsTheMeterFromTheLiveCamera() throws Exception {
        MeterReadingView view = liveView(v -> { });
        feed(view, Host.picture("number.png"), 3);
        // containsAll checks that the four events happened but not their order.
        assertTrue(recorder.events.containsAll(java.util.Arrays.asList("ready", "layout", "firstDetection", "readings")));
        assertEquals(Metadata.CaptureType.OCR, recorder.lastCapture());
        assertEquals("04721", recorder.readings.get(0).get(0).rawReadingString());
        assertEquals(MeterAppearance.MECHANICAL_BLACK, recorder.metadata.get(0).recognizedMeterAppearance);
        assertFalse(recorder.metadata.get(0).detectedRegions.isEmpty());
    }

    @Test
    public void unreadableCounterTimesOut() throws Exception {
        // The picture holds five digits but six are asked for, so no full reading occurs. After
        // the 1.0 timeout the capture comes with the five read digits and the status
        // PARTIAL_READING.
        MeterReadingView view = liveView(v -> {
            v.setIntegerDigits(6);
            v.setTimeoutUnreadableCounter(1.0);
        });
        feed(view, Host.picture("number.png"), 30);
        assertEquals(Metadata.CaptureType.TIMEOUT_UNREADABLE_COUNTER, recorder.lastCapture());
        assertEquals("04721", recorder.readings.get(0).get(0).cleanReadingString());
        assertEquals(MeterReadingResult.Status.PARTIAL_READING, recorder.readings.get(0).get(0).status());
    }

    @Test
    public void meterGoneOutOfViewTimesOutAfterLastDetection() throws Exception {
        // With three digits asked for, the five-digit meter yields no capture in two frames. Blank
        // frames then start the 0.2 timeout, counted from the last detection.
        MeterReadingView view = liveView(v -> {
            v.setIntegerDigits(3);
            v.setTimeoutAfterLastDetection(0.2);
        });
        feed(view, Host.picture("number.png"), 2);
        assertNull(recorder.lastCapture());
        feed(view, blank(), 30);
        assertEquals(Metadata.CaptureType.TIMEOUT_AFTER_LAST_DETECTION, recorder.lastCapture());
    }

    @Test
    public void viewEnabledAfterLayoutReadsWithTheCameraSize() throws Exception {
        // Lays out the view before enabling it, to check that reading works when the camera opens
        // after layout.
        MeterReadingView view = configuredView(v -> { });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.enableView();
        shadowOf(Looper.getMainLooper()).idle();
        Host.surfaceAvailable(Host.preview(view));
        feed(view, Host.picture("number.png"), 3);
        assertEquals("04721", recorder.readings.get(0).get(0).rawReadingString());
    }

    @Test
    public void manualCaptureDeliversTheVisibleCounters() throws Exception {
        // A manual capture requested after two frames is delivered on the next frame, with the
        // full visible reading even though only three digits were configured.
        MeterReadingView view = liveView(v -> v.setIntegerDigits(3));
        feed(view, Host.picture("number.png"), 2);
        view.initiateManualCapture();
        feed(view, Host.picture("number.png"), 1);
        assertEquals(Metadata.CaptureType.MANUAL, recorder.lastCapture());
        assertEquals("04721", recorder.readings.get(0).get(0).cleanReadingString());
    }

    @Test
    public void invalidConfigurationIsShownAsStatusText() throws Exception {
        // An INVALID appearance is reported as status text on the preview, and no capture is ever
        // made.
        MeterReadingView view = liveView(v -> v.setMeterAppearance(MeterAppearance.INVALID));
        feed(view, Host.picture("number.png"), 2);
        assertTrue(Host.preview(view).getStatusText().startsWith("Invalid Meter Configuration"));
        assertNull(recorder.lastCapture());
    }

    @Test
    public void cameraErrorIsReportedWithADialogUnlessTheStateWasRead() {
        // No camera is installed in this test, so enabling fails at once: only an "error" event,
        // the NO_CAMERA state and an alert dialog.
        MeterReadingView view = new MeterReadingView(activity);
        activity.setContentView(view);
        view.setCameraViewListener(recorder);
        view.enableView();
        assertEquals(java.util.Collections.singletonList("error"), recorder.events);
        assertEquals(CameraState.NO_CAMERA, view.getCameraState());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowAlertDialog.reset();
        // Once the recorder reads the camera state in its callback, the view shows no dialog when
        // enabled again.
        recorder.readCameraState = true;
        view.disableView();
        view.enableView();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void regionOfInterestIsValidatedAndHandedToTheReader() throws Exception {
        MeterReadingView view = liveView(v -> { });
        int width = view.getWidth(), height = view.getHeight();
        // A negative inset is refused, and so is a left inset equal to the width plus a right
        // inset of 1, since together they exceed the width.
        assertFalse(view.setRegionOfInterestInsets(new Rect(-1, 0, 0, 0)));
        assertFalse(view.setRegionOfInterestInsets(new Rect(width, 0, 1, 0)));
        // Relative top and bottom insets of 0.5 each add up to 1.0 and leave no height, so they
        // are refused. A bottom inset of 0.6 alone is accepted.
        assertFalse(view.setRegionOfInterestRelativeInsets(new RectF(0, 0.5f, 0, 0.5f)));
        assertTrue(view.setRegionOfInterestRelativeInsets(new RectF(0, 0, 0, 0.6f)));
        // A copy is kept so that the check below compares against the region as it was when set.
        Rect roi = new Rect(view.getRegionOfInterest());
        assertTrue(roi.height() < Host.camera(Host.preview(view)).getParameters().getPreviewSize().height);
        view.initiateManualCapture();
        feed(view, Host.picture("number.png"), 3);
        assertEquals(Metadata.CaptureType.MANUAL, recorder.lastCapture());
        // The capture metadata carries the same region the view reported.
        assertEquals(roi, recorder.metadata.get(0).regionOfInterest);
        // A capture started manually reports no first-detection event.
        assertFalse(recorder.events.contains("firstDetection"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void regionOfInterestMasksCoverAllButTheRegion() throws Exception {
        MeterReadingView view = liveView(v -> { });
        // 2% of the width is cut at each side and 30% of the height at the top and bottom, leaving
        // a wide band in the middle.
        assertTrue(view.setRegionOfInterestRelativeInsets(new RectF(0.02f, 0.3f, 0.02f, 0.3f)));
        view.setShowRegionOfInterest(true);
        view.setRegionOfDisinterestFillColor(0xffff0000);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Rect roi = Host.preview(view).toScreenRect(view.getRegionOfInterest());
        // The center of the region stays fully transparent (0). The point midway between the
        // region's right edge and the view's edge, and the point halfway up the top margin, are
        // filled with the red mask colour.
        assertEquals(0, bitmap.getPixel(roi.centerX(), roi.centerY()));
        assertEquals(0xffff0000, bitmap.getPixel((roi.right + view.getWidth()) / 2, roi.centerY()));
        assertEquals(0xffff0000, bitmap.getPixel(roi.centerX(), roi.top / 2));
    }

    @Test
    public void debugOverlayOpensOnTheTapSequenceAndDescribesTheReader() throws Exception {
        MeterReadingView view = liveView(v -> { });
        LiveCameraView preview = Host.preview(view);
        // Each character is one tap: '.' is held 10 ms and '-' is held 250 ms before release.
        for (char c : ".--...-..-".toCharArray()) {
            long down = SystemClock.uptimeMillis();
            preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            Thread.sleep(c == '.' ? 10 : 250);
            preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertTrue(preview.isOverlayVisible());
        DebugInfoProvider provider = ReflectionHelpers.getField(preview, "overlayProvider");
        String text = provider.getDebugInfo(preview);
        // %n is replaced with the platform line separator, so the check matches on any host OS.
        // The text must contain "1 x 5.0" followed by "mechanical_black" on the next line.
        assertTrue(text, text.contains("1 x 5.0%nmechanical_black".replace("%n", System.lineSeparator())));
    }

    @Test
    public void torchFollowsLcdAppearancesAndFocusCanBeSwitchedAndTapped() throws Exception {
        Host.installBackCamera(activity);
        MeterReadingView view = liveView(v -> { });
        Camera camera = Host.camera(Host.preview(view));
        // The shadow parameters must list torch and the focus modes, or the view has none to
        // choose from.
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "continuous-picture", "fixed");
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        // The torch is turned on for the LCD appearance and off again for mechanical black.
        view.setMeterAppearance(MeterAppearance.LCD);
        assertTrue(view.isTorchOn());
        view.setMeterAppearance(MeterAppearance.MECHANICAL_BLACK);
        assertFalse(view.isTorchOn());

        view.disableAutoFocus();
        assertEquals("fixed", camera.getParameters().getFocusMode());
        // enableAutoFocus returns true and selects "auto" from the supported list.
        assertTrue(view.enableAutoFocus());
        assertEquals("auto", camera.getParameters().getFocusMode());

        assertFocusAreaAfterTap(Host.preview(view), new Point(480, 240));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // A second view on a camera with sensor orientation 90. Its preview point (240, 480)
        // should reach the same camera focus area as (480, 240) on the first view.
        Camera.CameraInfo upright = new Camera.CameraInfo();
        upright.orientation = 90;
        assertFocusAreaAfterTap(Host.preview(liveView(v -> ShadowCamera.addCameraInfo(0, upright))), new Point(240, 480));
    }

    /** A tap on the given preview point focuses a square there: camera area (500, 0) for both points used. */
    private static void assertFocusAreaAfterTap(LiveCameraView preview, Point inPreview) {
        Camera camera = Host.camera(preview);
        // Set again because the view may belong to a different camera object.
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        // Touch events use screen coordinates, so the preview point is converted first.
        Point p = preview.toScreenPoint(inPreview);
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, p.x, p.y, 0));
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // Camera focus areas span -1000 to 1000. For a 640 x 480 preview, x 480 maps to 480 / 640
        // * 2000 - 1000 = 500, and y 240 maps to 0. A tolerance of 3 allows for rounding.
        assertEquals(500, area.centerX(), 3);
        assertEquals(0, area.centerY(), 3);
    }

    @Test
    public void stateIsSavedAndRestored() {
        // The state is set on a view with no camera and no layout, so saving does not depend on
        // either.
        MeterReadingView view = new MeterReadingView(activity);
        view.setIntegerDigits(6);
        view.setNumberOfCounters(2);
        view.setMeterAppearance(MeterAppearance.MECHANICAL_WHITE);
        view.setTimeout(4.5);
        view.setMeterReadingVisualizationMode(VisualizationMode.Circle);
        view.setBarcodeFormats(new java.util.ArrayList<>(java.util.Arrays.asList(BarcodeFormat.CODE_128)));
        view.setResultsOverlayVisible(false);
        view.setDebugOverlayVisible(true);
        Bundle state = (Bundle) view.onSaveInstanceState();
        // The Bundle has no file descriptors, so it can be written to a Parcel.
        assertFalse(state.hasFileDescriptors());

        // The state is restored from its parcel, as after the process was ended.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        MeterReadingView restored = new MeterReadingView(activity);
        // The view's class loader lets the Bundle unmarshal the library's own enums and lists.
        restored.onRestoreInstanceState(parcel.readBundle(MeterReadingView.class.getClassLoader()));
        assertEquals(6, restored.getIntegerDigits());
        assertEquals(2, restored.getNumberOfCounters());
        assertEquals(MeterAppearance.MECHANICAL_WHITE, restored.getMeterAppearance());
        assertEquals(4.5, restored.getTimeout(), 0);
        assertEquals(VisualizationMode.Circle, restored.getMeterReadingVisualizationMode());
        assertEquals(java.util.Arrays.asList(BarcodeFormat.CODE_128), restored.getBarcodeFormats());
        // Hiding the results overlay leaves both the results layer and the barcode layer in mode
        // None after restore.
        assertEquals(VisualizationMode.None, mode(restored, "resultsLayer"));
        assertEquals(VisualizationMode.None, mode(restored, "barcodeLayer"));
        assertTrue(restored.isDebugOverlayVisible());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void xmlAttributesAreRead() {
        // Enum attributes are given by name ("two", "automatic", "lcd_edl21", "none"), and the
        // thickness is given in dp.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.integerDigits, "5")
                .addAttribute(R.attr.fractionDigits, "two")
                .addAttribute(R.attr.numberOfCounters, "automatic")
                .addAttribute(R.attr.meterAppearance, "lcd_edl21")
                .addAttribute(R.attr.timeout, "2.5")
                .addAttribute(R.attr.torchAutoMode, "false")
                .addAttribute(R.attr.counterBorderColor, "#ff00ff00")
                .addAttribute(R.attr.meterReadingCaptureAnimation, "none")
                .addAttribute(R.attr.resultsOverlayVisible, "false")
                .addAttribute(R.attr.debugOverlayVisible, "true")
                .addAttribute(R.attr.counterBorderThickness, "4dp")
                .build();
        MeterReadingView view = new MeterReadingView(activity, attrs);
        assertEquals(5, view.getIntegerDigits());
        assertEquals(2, view.getFractionDigits());
        assertEquals(MeterReadingView.AUTOMATIC, view.getNumberOfCounters());
        assertEquals(MeterAppearance.LCD_EDL21, view.getMeterAppearance());
        assertEquals(2.5, view.getTimeout(), 0);
        assertFalse(view.isTorchAutoMode());
        assertEquals(0xff00ff00, view.getCounterBorderColor());
        assertEquals(MeterReadingView.CaptureAnimation.NONE, view.getMeterReadingCaptureAnimation());
        assertEquals(VisualizationMode.None, mode(view, "resultsLayer"));
        assertTrue(view.isDebugOverlayVisible());
        // Under xhdpi, 4dp is 8 pixels, yet the getter returns 4, so the thickness is reported in
        // dp.
        assertEquals(4, view.getCounterBorderThickness(), 0.01);
        // A view built from attributes also places a LiveCameraView as its first child.
        assertTrue(Host.preview(view) instanceof LiveCameraView);
    }
}
