/*
 * Hosts the meter-reading camera fragment full screen, configures it from optional intent extras,
 * and lays a button overlay over the preview. onCreate checks for a camera, builds a root
 * FrameLayout with a camera container, and adds a configured fragment only if none exists under
 * the fragment tag. It then adds the overlay. Fragment callbacks drive the rest: onCameraReady may
 * hide the torch button, and onScanReadings ends the activity with the readings. Every exit path
 * (no camera, cancel, back, readings) goes through returnResults, which sets the result intent and
 * finishes. The torchButton field is shared between the overlay builder and onCameraReady.
 */
package com.lorlebex.meterreading;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity for reading meters.
 */
public class MeterReadingActivity extends Activity implements BarcodeReadingListener, MeterReadingListener {
    private static final String logTag = "com.lorlebex.meterreading.MeterReadingActivity";

    /**
     * Key for the ArrayList of MeterReadingResult in the result intent; it is filled only when
     * onScanReadings returns RESULT_OK, since every other path passes null readings.
     */
    public static final String RESULT_EXTRA_READINGS = "com.lorlebex.meterreading.intent.extra.readings";

    /** Settings */
    public static final String EXTRA_INTEGER_DIGITS = "com.lorlebex.meterreading.intent.extra.integerDigits";
    /**
     * Each of these settings keys is optional; onCreate applies a key to a new fragment only when
     * the bundle holds a non-null value for it, otherwise the fragment keeps its own default.
     */
    public static final String EXTRA_FRACTION_DIGITS = "com.lorlebex.meterreading.intent.extra.fractionDigits";
    public static final String EXTRA_NUMBER_OF_COUNTERS = "com.lorlebex.meterreading.intent.extra.numberOfCounters";
    public static final String EXTRA_METER_APPEARANCE = "com.lorlebex.meterreading.intent.extra.meterAppearance";
    public static final String EXTRA_ZOOM = "com.lorlebex.meterreading.intent.extra.zoom";
    public static final String EXTRA_TIMEOUT_UNREADABLE_COUNTER = "com.lorlebex.meterreading.intent.extra.timeoutUnreadableCounter";
    public static final String EXTRA_TIMEOUT_AFTER_LAST_DETECTION = "com.lorlebex.meterreading.intent.extra.timeoutAfterLastDetection";
    public static final String EXTRA_TIMEOUT = "com.lorlebex.meterreading.intent.extra.timeout";
    public static final String EXTRA_IS_RESULTS_OVERLAY_VISIBLE = "com.lorlebex.meterreading.intent.extra.isResultsOverlayVisible";
    public static final String EXTRA_IS_DEBUG_OVERLAY_VISIBLE = "com.lorlebex.meterreading.intent.extra.isDebugOverlayVisible";
    /**
     * Read with a default of true, so only an explicit false locks the activity to portrait.
     */
    public static final String EXTRA_ALLOWS_ROTATION = "com.lorlebex.meterreading.intent.extra.allowsRotation";

    /**
     * Unboxing a missing or null value throws NullPointerException and a non-Boolean throws
     * ClassCastException; both become IllegalArgumentException naming the key.
     */
    private boolean getBooleanExtra(Bundle extras, String key) {
        Object value = extras.get(key);
        try {
            return (Boolean) value;
        } catch (ClassCastException | NullPointerException e) {
            throw new IllegalArgumentException("Type of value for key '" + key + "' must be 'boolean'", e);
        }
    }

    /**
     * Strictly Integer: a value stored as long, such as 4L, fails the cast and is reported as
     * IllegalArgumentException rather than narrowed.
     */
    private int getIntExtra(Bundle extras, String key) {
        Object value = extras.get(key);
        try {
            return (Integer) value;
        } catch (ClassCastException | NullPointerException e) {
            throw new IllegalArgumentException("Type of value for key '" + key + "' must be 'int'", e);
        }
    }

    /**
     * Accepts any Number subclass, for example Integer 2 or Float 1.5f. A null value casts without
     * error and is returned as null, so callers check presence first before calling doubleValue.
     */
    private Number getNumberExtra(Bundle extras, String key) {
        Object value = extras.get(key);
        try {
            return (Number) value;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Type of value for key '" + key + "' must be a subclass of '"
                    + Number.class.getName() + "'", e);
        }
    }

    /**
     * Delegates to the fragment's static check, so callers can test support before starting this
     * activity.
     */
    public static boolean isArchitectureSupported() {
        return MeterReadingFragment.isArchitectureSupported();
    }

    /** Return Values */
    public static final int RESULT_ERROR_NO_CAMERA_ACCESS = 1;

    @Override
    public void onCameraReady(MeterReadingFragment fragment) {
        // torchButton is assigned only by the default onCreateOverlayView, so it stays null when a
        // subclass supplies its own overlay. The button is only ever hidden here, never shown
        // again.
        if (torchButton != null) {
            // hide button
            if (!fragment.hasTorch())
                torchButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the activity is created, create a fragment for the camera and sets up
     * an image layout on top of it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(logTag, "onCreate");
        // Either missing-camera check finishes the activity with RESULT_ERROR_NO_CAMERA_ACCESS.
        // The return stops the view and fragment setup from running on a finishing activity.
        if (!hasCamera()) {
            DebugLog.logWarning(logTag, "device does not have a camera");
            returnResults(RESULT_ERROR_NO_CAMERA_ACCESS, null);
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            DebugLog.logWarning(logTag, "number of cameras is 0");
            returnResults(RESULT_ERROR_NO_CAMERA_ACCESS, null);
            return;
        }
        // Android requires window features to be requested before setContentView, which is why
        // this precedes the layout code.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Create a root layout for adding the overlay layout

        FrameLayout.LayoutParams params;

        FrameLayout root = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);

        setContentView(root);

        // Create the camera fragment

        FrameLayout camLayout = new FrameLayout(this);
        // This id is the container the fragment transaction adds the fragment into, so both places
        // must use the same id.
        camLayout.setId(android.R.id.custom);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(camLayout, params);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras at all, an empty bundle makes every setting below fall back to defaults
        // instead of failing on null.
        if (extras == null)
            extras = new Bundle();

        if (!extras.getBoolean(EXTRA_ALLOWS_ROTATION, true))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When the activity is recreated, for example after a rotation, the fragment manager
        // restores the fragment under its tag. Creating another would duplicate it, and extras are
        // therefore applied only to a freshly created fragment.
        if (getMeterReadingFragment() == null) {
            DebugLog.logDebug(logTag, "Creating and adding new MeterReadingFragment");

            MeterReadingFragment fragment = new MeterReadingFragment();

            if (extras.get(EXTRA_INTEGER_DIGITS) != null)
                fragment.setIntegerDigits(getIntExtra(extras, EXTRA_INTEGER_DIGITS));

            if (extras.get(EXTRA_FRACTION_DIGITS) != null)
                fragment.setFractionDigits(getIntExtra(extras, EXTRA_FRACTION_DIGITS));

            if (extras.get(EXTRA_NUMBER_OF_COUNTERS) != null)
                fragment.setNumberOfCounters(getIntExtra(extras, EXTRA_NUMBER_OF_COUNTERS));

            // getSerializable yields null when the key is absent; a value of another serializable
            // type fails this cast with ClassCastException, not IllegalArgumentException.
            MeterAppearance meterAppearance = (MeterAppearance) extras.getSerializable(EXTRA_METER_APPEARANCE);
            if (meterAppearance != null)
                fragment.setMeterAppearance(meterAppearance);

            // Zoom and the three timeouts accept any numeric type and are passed on as double, so
            // 2 and 2.0 give the same setting.
            if (extras.get(EXTRA_ZOOM) != null)
                fragment.setZoom(getNumberExtra(extras, EXTRA_ZOOM).doubleValue());

            if (extras.get(EXTRA_TIMEOUT) != null)
                fragment.setTimeout(getNumberExtra(extras, EXTRA_TIMEOUT).doubleValue());

            if (extras.get(EXTRA_TIMEOUT_UNREADABLE_COUNTER) != null)
                fragment.setTimeoutUnreadableCounter(getNumberExtra(extras, EXTRA_TIMEOUT_UNREADABLE_COUNTER).doubleValue());

            if (extras.get(EXTRA_TIMEOUT_AFTER_LAST_DETECTION) != null)
                fragment.setTimeoutAfterLastDetection(getNumberExtra(extras, EXTRA_TIMEOUT_AFTER_LAST_DETECTION).doubleValue());

            if (extras.get(EXTRA_IS_RESULTS_OVERLAY_VISIBLE) != null)
                fragment.setResultsOverlayVisible(getBooleanExtra(extras, EXTRA_IS_RESULTS_OVERLAY_VISIBLE));

            if (extras.get(EXTRA_IS_DEBUG_OVERLAY_VISIBLE) != null)
                fragment.setDebugOverlayVisible(getBooleanExtra(extras, EXTRA_IS_DEBUG_OVERLAY_VISIBLE));

            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // The tag must match the one getMeterReadingFragment looks up, or restored fragments
            // would not be found.
            trans.add(android.R.id.custom, fragment, "com.lorlebex.meterreading.fragment.tag.meterReading");
            trans.commit();
        }

        // Add the overlay layout

        if (overlayView == null) {
            // Called only while overlayView is still null; a subclass whose onCreateOverlayView
            // returns null gets no overlay.
            overlayView = onCreateOverlayView();
        }

        if (overlayView != null) {
            DebugLog.logDebug(logTag, "adding overlay");
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            root.addView(overlayView, params);
        }

    }

    /**
     * The layout which will be added over the camera preview. May be set to a
     * custom view.
     */
    private View overlayView = null;
    /** Torch button */
    private Button torchButton = null;

    /**
     * Returns the by default used overlay.
     */
    protected View onCreateOverlayView() {
        // The overlay is a full-size RelativeLayout with a footer pinned to the bottom; alpha 127
        // of 255 makes the footer roughly half transparent over the preview.
        RelativeLayout root = new RelativeLayout(this);
        // ------
        // Cancel Button
        // -----
        RelativeLayout footerLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerLayout.setBackgroundColor(Color.argb(127, 0, 0, 0));
        root.addView(footerLayout, footerLayoutParams);

        Button cancelButton = new Button(MeterReadingActivity.this);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setTextColor(Color.argb(255, 13, 121, 255));

        // getIdentifier returns 0 when the app has no string resource with this name, so the
        // English fallback is used unless the host app supplies its own text.
        int cancelButtonResourceId = getResources().getIdentifier("meterReaderCancelButton", "string", getPackageName());
        String cancelButtonText = "Cancel";
        if (cancelButtonResourceId > 0)
            cancelButtonText = getString(cancelButtonResourceId);

        cancelButton.setText(cancelButtonText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing through onBackPressed makes cancel return RESULT_CANCELED exactly like
                // the back key.
                onBackPressed();
            }
        });
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerLayout.addView(cancelButton, cancelParams);
        // -----
        // Torch button
        // -----

        torchButton = new Button(MeterReadingActivity.this);
        torchButton.setBackgroundColor(Color.TRANSPARENT);
        torchButton.setTextColor(Color.argb(255, 13, 121, 255));

        int torchButtonResourceId = getResources().getIdentifier("meterReaderTorchButton", "string", getPackageName());
        String torchButtonText = "Toggle torch";
        if (torchButtonResourceId > 0)
            torchButtonText = getString(torchButtonResourceId);

        torchButton.setText(torchButtonText);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment may be absent, for example before the transaction has run, so the
                // click is ignored then.
                MeterReadingFragment fragment = getMeterReadingFragment();
                if (fragment != null) {
                    fragment.setTorchOn(!fragment.isTorchOn());
                }
            }
        });
        RelativeLayout.LayoutParams torchParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned, while the cancel button keeps RelativeLayout's default top-left position
        // in the same footer.
        torchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        footerLayout.addView(torchButton, torchParams);
        return root;
    }

    /**
     * Layout changes need no handling in this activity.
     */
    @Override
    public void onLayoutChanged(MeterReadingFragment fragment, boolean hasLayoutChanged, int left, int top, int right, int bottom) {
        // do nothing here
    }

    /** Reading listener */
    @Override
    public void onScanBarcodes(MeterReadingFragment fragment, List<BarcodeReadingResult> barcodeReadingResults,
            Bitmap previewImage, Metadata metadata) {
        // Barcode results are only logged; unlike readings they do not end the activity.
        DebugLog.logDebug(logTag, "onScanBarcodes: " + barcodeReadingResults.size() + " results");
    }

    @Override
    public void onFirstDetection(MeterReadingFragment fragment) {
    }

    @Override
    public void onScanReadings(MeterReadingFragment fragment, List<MeterReadingResult> meterReadingResults, Bitmap previewImage,
            Metadata metadata) {
        // With a fixed counter count, a mismatch is treated as a fatal error. For example,
        // numberOfCounters 2 with one result throws. AUTOMATIC accepts any count.
        DebugLog.logDebug(logTag, "onScanReadings: " + meterReadingResults.size() + " results");

        // AUTOMATIC means the number of counters is not fixed
        if (fragment.getNumberOfCounters() != MeterReadingFragment.AUTOMATIC
                && meterReadingResults.size() != fragment.getNumberOfCounters())
            throw new RuntimeException("unexpected number of counters");

        // Return the result
        returnResults(Activity.RESULT_OK, new ArrayList<MeterReadingResult>(meterReadingResults));
    }

    @Override
    public void onBackPressed() {
        // returnResults already calls finish; the result set there is what the caller receives.
        returnResults(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
    }

    /**
     * Single exit point for all outcomes. A result intent is always set, even when it carries no
     * readings, and the activity is finished immediately.
     */
    protected void returnResults(int code, ArrayList<MeterReadingResult> meterReadingResults) {
        Intent intent = new Intent();
        if (meterReadingResults != null)
            intent.putParcelableArrayListExtra(RESULT_EXTRA_READINGS, meterReadingResults);
        setResult(code, intent);
        finish();
    }

    /** Has device camera */
    private boolean hasCamera() {
        // Either a rear or a front camera counts as having a camera.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    protected MeterReadingFragment getMeterReadingFragment() {
        // Returns null until the fragment has been added under this tag.
        return (MeterReadingFragment) getFragmentManager().findFragmentByTag("com.lorlebex.meterreading.fragment.tag.meterReading");
    }

}
