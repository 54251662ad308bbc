/*
 * Hosts MeterReadingFragment in a plain activity that implements MeterReadingListener. Settings
 * made before the fragment has a view reach its MeterReadingView once the view exists, and later
 * settings are passed straight to it. Every callback passes this fragment as its source. Detaching
 * and reattaching the fragment reuses the same view, and its state survives a save and restore
 * through a Bundle.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingFragmentTest {
    /** An app's activity that hosts the fragment and listens to it. */
    public static class HostActivity extends Activity implements MeterReadingListener {
        /**
         * Collects the fragment argument of every callback, so the test can check that each one
         * names the hosting fragment.
         */
        final List<Object> sources = new ArrayList<>();
        /**
         * Holds the last list from onScanReadings and stays null until the first scan, which the
         * feed loop uses as its stop condition.
         */
        List<MeterReadingResult> readings;

        @Override
        public void onFirstDetection(MeterReadingFragment fragment) {
            sources.add(fragment);
        }

        @Override
        public void onScanReadings(MeterReadingFragment fragment, List<MeterReadingResult> results, Bitmap image, Metadata metadata) {
            sources.add(fragment);
            readings = results;
        }

        @Override
        public void onLayoutChanged(MeterReadingFragment fragment, boolean isPortrait, int left, int top, int right, int bottom) {
            sources.add(fragment);
        }

        @Override
        public void onCameraReady(MeterReadingFragment fragment) {
            sources.add(fragment);
        }
    }

    /**
     * Configures the fragment while it has no view yet, so these values must be held and applied
     * when the view is created.
     */
    private static MeterReadingFragment fragment() {
        MeterReadingFragment fragment = new MeterReadingFragment();
        fragment.setNumberOfCounters(1);
        fragment.setIntegerDigits(5);
        fragment.setFractionDigits(0);
        fragment.setTimeout(30);
        fragment.setMeterAppearance(MeterAppearance.MECHANICAL_WHITE);
        fragment.setBarcodeFormats(new ArrayList<>(Arrays.asList(BarcodeFormat.QR_CODE)));
        return fragment;
    }

    /**
     * commitNow adds the fragment synchronously, so its view exists when this returns. Idling the
     * main looper runs the work posted during attach.
     */
    private static HostActivity host(MeterReadingFragment fragment) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Host.installBackCamera(activity);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void settingsReachTheViewAndCallbacksTheActivity() throws Exception {
        MeterReadingFragment fragment = fragment();
        // Stays null while the fragment has no view.
        assertNull(fragment.getMeterReadingCaptureAnimation());
        HostActivity activity = host(fragment);
        MeterReadingView view = fragment.getMeterReadingView();
        assertEquals(5, view.getIntegerDigits());
        assertEquals(30, view.getTimeout(), 0);
        assertEquals(MeterAppearance.MECHANICAL_WHITE, view.getMeterAppearance());
        assertEquals(Arrays.asList(BarcodeFormat.QR_CODE), view.getBarcodeFormats());
        // Once attached, the setter forwards to the existing view immediately.
        fragment.setMeterAppearance(MeterAppearance.MECHANICAL_BLACK);
        assertEquals(MeterAppearance.MECHANICAL_BLACK, view.getMeterAppearance());

        Host.surfaceAvailable(Host.preview(view));
        // Up to five frames 60 ms apart, stopping once the activity has received readings.
        for (int i = 0; i < 5 && activity.readings == null; i++) {
            Host.deliverFrame(Host.preview(view), Host.picture("number.png"));
            Thread.sleep(60);
        }
        assertEquals("04721", activity.readings.get(0).rawReadingString());
        for (Object source : activity.sources) {
            assertSame(fragment, source);
        }

        // Detached and attached again, the fragment shows the same view in its new layout.
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        // The view's parent is the fragment's new root view, so the same MeterReadingView instance
        // was put back in the new layout.
        assertSame(fragment.getView(), view.getParent());
    }

    @Test
    public void insetsSetBeforeTheViewExistReachItAfterLayout() {
        MeterReadingFragment fragment = fragment();
        // Insets given before the view exists must reach it once the view is created.
        fragment.setRegionOfInterestInsets(new Rect(10, 20, 30, 40));
        host(fragment);
        MeterReadingView view = fragment.getMeterReadingView();
        assertEquals(new Rect(10, 20, 30, 40), view.getRegionOfInterestInsets());
        Point size = Host.preview(view).getScaledSize();
        // A region of interest that differs from the full scaled preview shows that the insets
        // were applied after layout.
        assertNotEquals(new Rect(0, 0, size.x, size.y), view.getRegionOfInterest());
    }

    @Test
    public void viewStateIsSavedAndRestored() {
        MeterReadingFragment saved = fragment();
        host(saved);
        // integerDigits is changed after attach to 7, so the saved state carries a value set on
        // the live view. The appearance comes from fragment().
        saved.setIntegerDigits(7);
        Bundle state = new Bundle();
        saved.onSaveInstanceState(state);

        MeterReadingFragment restored = new MeterReadingFragment();
        host(restored);
        // A new fragment with no settings of its own gets both values from the Bundle alone.
        restored.onViewStateRestored(state);
        assertEquals(7, restored.getIntegerDigits());
        assertEquals(MeterAppearance.MECHANICAL_WHITE, restored.getMeterAppearance());
    }
}
