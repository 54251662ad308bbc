/*
 * Tests barcode reading at two levels on Robolectric. They feed NV21 frames built from test
 * pictures to FrameBarcodeReader and ZBarAnalyzer, and they drive a MeterReadingView on an
 * emulated back camera until its listener receives a barcode. Each analyzer call returns a map
 * from each decoded result to its region. An empty map means nothing was read.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReadingTest {
    /**
     * Scales the picture to 640 x 480, converts it to NV21 and wraps it as a frame with rotation
     * 0.
     */
    private static YuvFrame frame(String picture) throws Exception {
        return new YuvFrame(Host.nv21(Host.picture(picture), 640, 480), 640, 480, 0);
    }

    @Test
    public void frameBarcodeReaderDecodesAQrCode() throws Exception {
        FrameBarcodeReader reader = new FrameBarcodeReader();
        reader.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));
        // A null search rectangle means that the whole frame is searched.
        Map<BarcodeReadingResult, ContentRegion> results = reader.analyze(frame("qr.png"), null);
        assertEquals(1, results.size());
        BarcodeReadingResult result = results.keySet().iterator().next();
        assertEquals(BarcodeFormat.QR_CODE, result.barcodeFormat);
        assertEquals("METER-4711", result.value);
        assertTrue(reader.getDebugBitmap() != null);
        // Outside the search area, or with no formats set, nothing is read.
        assertTrue(reader.analyze(frame("qr.png"), new Rect(0, 0, 100, 100)).isEmpty());
        // The reader keeps the format list it was given, so clearing it disables all decoding on
        // later calls.
        reader.setFormats(Collections.<BarcodeFormat>emptyList());
        assertTrue(reader.analyze(frame("qr.png"), null).isEmpty());
    }

    @Test
    public void zbarAnalyzerReportsAnEan13OnceSeenThreeTimes() throws Exception {
        ZBarAnalyzer analyzer = new ZBarAnalyzer();
        assertTrue(analyzer.isAvailable());
        analyzer.setFormats(Arrays.asList(BarcodeFormat.EAN_13));
        // The same code must be seen in three consecutive frames before it is reported, so the
        // first two calls return empty maps.
        assertTrue(analyzer.analyze(frame("ean13.png"), null).isEmpty());
        assertTrue(analyzer.analyze(frame("ean13.png"), null).isEmpty());
        Map<BarcodeReadingResult, ContentRegion> results = analyzer.analyze(frame("ean13.png"), null);
        assertEquals(1, results.size());
        BarcodeReadingResult result = results.keySet().iterator().next();
        assertEquals(BarcodeFormat.EAN_13, result.barcodeFormat);
        assertEquals("4006381333931", result.value);
        // A portrait frame, turned upright by the analyzer, is scanned whole.
        BufferedImage picture = Host.picture("ean13.png");
        // Transposes the picture: source pixel (x, y) goes to (y, x). For example, (639, 0) lands
        // at (0, 639), giving a 480-wide, 640-high image that a 90 degree rotation turns back to
        // landscape.
        BufferedImage portrait = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                portrait.setRGB(y, x, picture.getRGB(x, y));
            }
        }
        // Three frames are fed again so that the three-sighting rule is met for the portrait
        // frames, and only the last result is checked.
        for (int i = 0; i < 3; i++) {
            results = analyzer.analyze(new YuvFrame(Host.nv21(portrait, 480, 640), 480, 640, 90), null);
        }
        assertEquals("4006381333931", results.keySet().iterator().next().value);
        // A format that is not enabled is not read.
        analyzer.setFormats(Arrays.asList(BarcodeFormat.CODE_39));
        // Three frames would be enough to report an enabled format, so an empty result on each
        // call shows that EAN-13 is now filtered out.
        for (int i = 0; i < 3; i++) {
            assertTrue(analyzer.analyze(frame("ean13.png"), null).isEmpty());
        }
    }

    @Test
    public void viewScansBarcodesFromTheLiveCameraWithTheAvailableFormats() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.installBackCamera(activity);
        MeterReadingView view = new MeterReadingView(activity);
        // The view offers 11 barcode formats, and two of them are enabled below.
        assertEquals(11, view.getAvailableBarcodeFormats().size());
        view.setNumberOfCounters(0);
        view.setBarcodeFormats(new ArrayList<>(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13)));
        // Paused with its readers closed, then the results shown again: the formats stay.
        view.disableView();
        view.setResultsOverlayVisible(true);
        Recorder recorder = new Recorder();
        view.enableView();
        activity.setContentView(view);
        view.setBarcodeReadingViewListener(recorder);
        shadowOf(Looper.getMainLooper()).idle();
        Host.surfaceAvailable(Host.preview(view));
        // Feeds at most four frames and stops once the recorder holds a barcode callback. The 200
        // ms sleep and the looper idle let the result posted to the main thread arrive.
        for (int i = 0; i < 4 && recorder.barcodes.isEmpty(); i++) {
            Host.deliverFrame(Host.preview(view), Host.picture("qr.png"));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // recorder.barcodes holds one list per callback, so get(0).get(0) is the first code of the
        // first callback.
        assertEquals("METER-4711", recorder.barcodes.get(0).get(0).value);
        assertEquals(BarcodeFormat.QR_CODE, recorder.barcodes.get(0).get(0).barcodeFormat);
    }
}
