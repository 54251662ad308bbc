/*
 * Runs MeterReadingActivity end to end from an Intent: it installs a back camera, makes the
 * preview surface available and feeds picture frames until the activity finishes. The tests then
 * check the result code and the readings parcelled into the result Intent. Cancel, a missing
 * camera and extras of the wrong type are covered as well.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingActivityTest {
    /**
     * Base configuration is one counter with five integer digits, no fraction digits and
     * mechanical black. Each test adds or overrides extras on top of it.
     */
    private static Intent intent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeterReadingActivity.class);
        intent.putExtra(MeterReadingActivity.EXTRA_NUMBER_OF_COUNTERS, 1);
        intent.putExtra(MeterReadingActivity.EXTRA_INTEGER_DIGITS, 5);
        intent.putExtra(MeterReadingActivity.EXTRA_FRACTION_DIGITS, 0);
        intent.putExtra(MeterReadingActivity.EXTRA_METER_APPEARANCE, MeterAppearance.MECHANICAL_BLACK);
        return intent;
    }

    /**
     * The camera must be installed before the activity is built, because setup opens it. The
     * surface callback then starts the preview, and frames can be delivered only after that.
     */
    private static MeterReadingActivity start(Intent intent) {
        Host.installBackCamera(RuntimeEnvironment.getApplication());
        MeterReadingActivity activity = Robolectric.buildActivity(MeterReadingActivity.class, intent).setup().get();
        Host.surfaceAvailable(Host.preview(activity.getMeterReadingFragment().getMeterReadingView()));
        return activity;
    }

    /**
     * Delivers up to 20 frames 50 ms apart and stops as soon as the activity is finishing, so a
     * read or a timeout ends the loop early.
     */
    private static void feed(MeterReadingActivity activity, String picture) throws Exception {
        LiveCameraView preview = Host.preview(activity.getMeterReadingFragment().getMeterReadingView());
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
            Host.deliverFrame(preview, Host.picture(picture));
            Thread.sleep(50);
        }
    }

    /**
     * Searches the view tree depth-first in child order and returns the first Button whose text
     * equals the given string, or null. contentEquals compares against the CharSequence from
     * getText.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the result Intent has no readings extra, as the cancel test below expects.
     */
    private static List<MeterReadingResult> readings(Activity activity) {
        return shadowOf(activity).getResultIntent().getParcelableArrayListExtra(MeterReadingActivity.RESULT_EXTRA_READINGS);
    }

    @Test
    public void readsTheMeterAndReturnsItsReading() throws Exception {
        MeterReadingActivity activity = start(intent());
        View root = activity.getWindow().getDecorView();
        assertNotNull(button(root, "Toggle torch"));
        feed(activity, "number.png");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<MeterReadingResult> readings = readings(activity);
        assertEquals(1, readings.size());
        // cleanReadingString keeps all five integer digits, including the leading zero.
        assertEquals("04721", readings.get(0).cleanReadingString());
        assertEquals(MeterReadingResult.Status.OK, readings.get(0).status());
    }

    @Test
    public void timeoutExtraEndsAnUnreadablePictureWithPaddedReadings() throws Exception {
        Intent intent = intent();
        // The QR picture shows no meter, so the 0.3 timeout ends the scan with a reading whose
        // status is NO_METER_FOUND.
        intent.putExtra(MeterReadingActivity.EXTRA_TIMEOUT, 0.3);
        MeterReadingActivity activity = start(intent);
        feed(activity, "qr.png");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(MeterReadingResult.Status.NO_METER_FOUND, readings(activity).get(0).status());
    }

    @Test
    public void unreadableCounterTimeoutReturnsOneReadingPerCounter() throws Exception {
        Intent intent = intent();
        // Six integer digits are asked for, so the counter stays unreadable until the 1.0 timeout
        // returns one reading for the single counter.
        intent.putExtra(MeterReadingActivity.EXTRA_INTEGER_DIGITS, 6);
        intent.putExtra(MeterReadingActivity.EXTRA_TIMEOUT_UNREADABLE_COUNTER, 1.0);
        MeterReadingActivity activity = start(intent);
        feed(activity, "two-lines.png");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, readings(activity).size());
    }

    @Test
    public void cancelGivesResultCanceled() {
        MeterReadingActivity activity = start(intent());
        button(activity.getWindow().getDecorView(), "Cancel").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(readings(activity));
    }

    @Test
    public void noCameraGivesNoCameraAccess() {
        // No back camera is installed here, so setup finishes the activity with
        // RESULT_ERROR_NO_CAMERA_ACCESS.
        MeterReadingActivity activity = Robolectric.buildActivity(MeterReadingActivity.class, intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MeterReadingActivity.RESULT_ERROR_NO_CAMERA_ACCESS, shadowOf(activity).getResultCode());
    }

    @Test
    public void extraOfTheWrongTypeIsRefused() {
        Host.installBackCamera(RuntimeEnvironment.getApplication());
        // A String where an integer is expected makes setup throw IllegalArgumentException. The
        // same check applies to EXTRA_ZOOM.
        Intent intent = intent().putExtra(MeterReadingActivity.EXTRA_INTEGER_DIGITS, "5");
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(MeterReadingActivity.class, intent).setup());
        Intent zoom = intent().putExtra(MeterReadingActivity.EXTRA_ZOOM, "2");
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(MeterReadingActivity.class, zoom).setup());
    }
}
