/*
 * Runs the SDK on a still picture from the command line. main checks the mode, stores the picture
 * path and each key=value as system properties, and runs one of the two nested Robolectric tests
 * through JUnitCore. Both runs install a back camera, build their host, report the preview surface
 * available and call feed, which pushes the picture into the preview every 100 ms until a stop
 * condition holds or the time limit passes. ActivityRun passes settings as intent extras and
 * prints the activity's result; ViewRun sets them on the view and prints each report as it
 * arrives.
 */
package com.lorlebex.meterreading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK in Robolectric, the Android host here, on a picture:
 * <pre>
 * Start activity PICTURE [key=value ...]   MeterReadingActivity, as an app starts it
 * Start view PICTURE [key=value ...]       a plain activity hosting a MeterReadingView
 * </pre>
 * Keys: integerDigits, fractionDigits, numberOfCounters, meterAppearance (e.g. mechanical_black),
 * timeout, timeoutUnreadableCounter, timeoutAfterLastDetection, zoom, barcodes (view: e.g.
 * QR_CODE,EAN_13) and limit (seconds the run may take, 20 by default).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        // A first argument other than "activity" or "view", or a missing picture, prints the usage
        // and exits with code 2.
        if (args.length < 2 || !(args[0].equals("activity") || args[0].equals("view"))) {
            System.err.println("usage: Start activity|view PICTURE [key=value ...]");
            System.exit(2);
        }
        // Settings travel as system properties named "start.<key>" because JUnitCore runs test
        // classes and takes no arguments; the tests read them back through setting. For example,
        // "zoom=1.5" becomes start.zoom = "1.5".
        System.setProperty("start.picture", args[1]);
        for (int i = 2; i < args.length; i++) {
            // The split happens at the first '=' only, so a value may itself contain '='. For
            // example, "barcodes=QR_CODE,EAN_13" gives key barcodes and value "QR_CODE,EAN_13".
            String[] pair = args[i].split("=", 2);
            System.setProperty("start." + pair[0], pair[1]);
        }
        // Exit code 0 if the chosen run passed; otherwise each failure's stack trace goes to
        // standard error and the code is 1.
        Result result = new JUnitCore().run(args[0].equals("activity") ? ActivityRun.class : ViewRun.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Null when the key was not given on the command line.
     */
    private static String setting(String key) {
        return System.getProperty("start." + key);
    }

    /**
     * Seconds, fractions allowed; the setting is parsed again on each call, so a malformed value
     * throws NumberFormatException wherever limit is first used.
     */
    private static double limit() {
        return setting("limit") == null ? 20 : Double.parseDouble(setting("limit"));
    }

    /**
     * Numbers readings from 1 and prints the raw and clean strings with the status, one line each;
     * an empty list prints nothing.
     */
    private static void print(List<MeterReadingResult> readings) {
        for (int i = 0; i < readings.size(); i++) {
            MeterReadingResult reading = readings.get(i);
            System.out.printf("reading %d: raw=%s clean=%s status=%s%n", i + 1, reading.rawReadingString(),
                    reading.cleanReadingString(), reading.status());
        }
    }

    /** Feeds the picture to the preview until done says so or the limit passes; false at the limit. */
    private static boolean feed(LiveCameraView preview, java.util.function.BooleanSupplier done) throws Exception {
        BufferedImage picture = Host.picture(new File(setting("picture")));
        // Deadline in nanoseconds: a limit of 2.5 gives 2,500,000,000 ns from now, measured on
        // nanoTime, which only moves forward.
        long end = System.nanoTime() + (long) (limit() * 1e9);
        // done is checked before each frame, so nothing is sent if it already holds. The deadline
        // is checked only between frames, so the run ends at the first check after it passes, not
        // exactly on it.
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Host.deliverFrame(preview, picture);
            Thread.sleep(100);
        }
        return true;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class ActivityRun {
        @Test
        public void run() throws Exception {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeterReadingActivity.class);
            // ints and intExtras pair up by index, as do numbers and numberExtras below. Each key
            // given on the command line becomes the extra at the same position, and absent keys
            // add no extra.
            String[] ints = { "integerDigits", "fractionDigits", "numberOfCounters" };
            String[] intExtras = { MeterReadingActivity.EXTRA_INTEGER_DIGITS, MeterReadingActivity.EXTRA_FRACTION_DIGITS,
                    MeterReadingActivity.EXTRA_NUMBER_OF_COUNTERS };
            for (int i = 0; i < ints.length; i++) {
                if (setting(ints[i]) != null) {
                    intent.putExtra(intExtras[i], Integer.parseInt(setting(ints[i])));
                }
            }
            String[] numbers = { "timeout", "timeoutUnreadableCounter", "timeoutAfterLastDetection", "zoom" };
            String[] numberExtras = { MeterReadingActivity.EXTRA_TIMEOUT, MeterReadingActivity.EXTRA_TIMEOUT_UNREADABLE_COUNTER,
                    MeterReadingActivity.EXTRA_TIMEOUT_AFTER_LAST_DETECTION, MeterReadingActivity.EXTRA_ZOOM };
            for (int i = 0; i < numbers.length; i++) {
                if (setting(numbers[i]) != null) {
                    // These four go in as double extras, so "timeout=30" arrives as 30.0.
                    intent.putExtra(numberExtras[i], Double.parseDouble(setting(numbers[i])));
                }
            }
            if (setting("meterAppearance") != null) {
                // The enum value itself is stored in the intent, parsed by the same
                // meterAppearanceFromString the view run uses.
                intent.putExtra(MeterReadingActivity.EXTRA_METER_APPEARANCE,
                        MeterAppearance.meterAppearanceFromString(setting("meterAppearance")));
            }
            // The camera goes on the application before the activity is built, so it is in place
            // when setup() runs the activity's create, start and resume.
            Host.installBackCamera(RuntimeEnvironment.getApplication());
            MeterReadingActivity activity = Robolectric.buildActivity(MeterReadingActivity.class, intent).setup().get();
            // An activity that is already finishing after setup skips the feeding and goes
            // straight to its result.
            if (!activity.isFinishing()) {
                LiveCameraView preview = Host.preview(activity.getMeterReadingFragment().getMeterReadingView());
                Host.surfaceAvailable(preview);
                // Feeding stops once the activity finishes. At the limit the run prints a notice
                // and returns without failing, so Start still exits with 0.
                if (!feed(preview, activity::isFinishing)) {
                    System.out.printf("still running after %.0f s%n", limit());
                    return;
                }
            }
            int code = shadowOf(activity).getResultCode();
            // Any code other than RESULT_OK and RESULT_CANCELED is labelled
            // RESULT_ERROR_NO_CAMERA_ACCESS.
            System.out.println("result code: " + code + (code == Activity.RESULT_OK ? " (RESULT_OK)"
                    : code == Activity.RESULT_CANCELED ? " (RESULT_CANCELED)" : " (RESULT_ERROR_NO_CAMERA_ACCESS)"));
            Intent data = shadowOf(activity).getResultIntent();
            List<MeterReadingResult> readings = data.getParcelableArrayListExtra(MeterReadingActivity.RESULT_EXTRA_READINGS);
            // Readings are printed only when the result intent carries the readings extra.
            if (readings != null) {
                print(readings);
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class ViewRun {
        @Test
        public void run() throws Exception {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Host.installBackCamera(activity);
            MeterReadingView view = new MeterReadingView(activity);
            // Unset digit counts fall back to MeterReadingView.INVALID, and an unset counter count
            // falls back to 0.
            view.setIntegerDigits(setting("integerDigits") == null ? MeterReadingView.INVALID : Integer.parseInt(setting("integerDigits")));
            view.setFractionDigits(setting("fractionDigits") == null ? MeterReadingView.INVALID : Integer.parseInt(setting("fractionDigits")));
            view.setNumberOfCounters(setting("numberOfCounters") == null ? 0 : Integer.parseInt(setting("numberOfCounters")));
            if (setting("meterAppearance") != null) {
                view.setMeterAppearance(MeterAppearance.meterAppearanceFromString(setting("meterAppearance")));
            }
            ArrayList<BarcodeFormat> formats = new ArrayList<>();
            if (setting("barcodes") != null) {
                // Comma-separated names are parsed one by one; without the key the list stays
                // empty, and it is set on the view either way.
                for (String format : setting("barcodes").split(",")) {
                    formats.add(BarcodeFormat.barcodeFormatFromString(format));
                }
            }
            view.setBarcodeFormats(formats);
            List<String> reports = new ArrayList<>();
            // These overrides take the place of Recorder's recording of reports, so its reading
            // and barcode lists stay empty; the local reports list is what ends the feed loop.
            Recorder listener = new Recorder() {
                @Override
                public void onScanReadings(MeterReadingView v, List<MeterReadingResult> results, Bitmap image, Metadata metadata) {
                    reports.add("readings");
                    System.out.println("onScanReadings: capture type " + metadata.captureType);
                    print(results);
                }

                @Override
                public void onScanBarcodes(MeterReadingView v, List<BarcodeReadingResult> results, Bitmap image, Metadata metadata) {
                    reports.add("barcodes");
                    System.out.println("onScanBarcodes: capture type " + metadata.captureType);
                    for (BarcodeReadingResult result : results) {
                        System.out.printf("barcode: %s %s%n", result.barcodeFormat, result.value);
                    }
                }
            };
            // Only the reading and barcode listeners are set; no camera view listener is
            // registered in this run.
            view.setMeterReadingViewListener(listener);
            view.setBarcodeReadingViewListener(listener);
            view.enableView();
            activity.setContentView(view);
            // Idles the main looper so the view is laid out before its preview surface is reported
            // available.
            shadowOf(Looper.getMainLooper()).idle();
            Host.surfaceAvailable(Host.preview(view));
            // Feeding stops at the first report of either kind; reaching the limit only prints a
            // notice, and the test still passes.
            if (!feed(Host.preview(view), () -> !reports.isEmpty())) {
                System.out.printf("nothing read after %.0f s%n", limit());
            }
        }
    }
}
