package com.lorlebex.meterreading;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment embedding {@link MeterReadingView} for display of the camera preview and its overlays.
 *
 * @deprecated Use {@link MeterReadingView} instead.
 */
@Deprecated
public class MeterReadingFragment extends Fragment {

    /**
     * The canonical class name is used as the log tag for all messages from this fragment.
     */
    private static final String TAG = MeterReadingFragment.class.getCanonicalName();

    /**
     * Constant for automatic parameter detection, e.g. for {@link #setFractionDigits(int)}
     */
    public static final int AUTOMATIC = -999;

    /**
     * Constant for invalid parameter values
     */
    public static final int INVALID = -1000;

    /**
     * Whether the native libraries could be loaded on this device.
     */
    static final boolean architectureSupported =
            NativeLibraryHelper.loadNativeLibraries();

    /**
     * Configure how meter readings will be displayed, it should match the appearance of the physical
     * device you are intending to read
     */
    private MeterAppearance meterAppearance = MeterAppearance.MECHANICAL_BLACK;

    /**
     * Configure the number of integer digits of the device
     */
    private int integerDigits = INVALID;

    /**
     * Configure the number of fraction digits of the device
     */
    private int fractionDigits = INVALID;

    /**
     * Configure the number of counters of the device
     */
    private int numberOfCounters = INVALID;

    /**
     * Configure the digital zoom factor to be applied to the image passed to the recognition engine
     */
    private double zoom = 1.0;

    /**
     * The set of {@link BarcodeFormat} the {@link MeterReadingFragment} should scan for
     */
    private ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();

    /**
     * Timeout in seconds to abort a scan in progress
     */
    private double timeout = -1.0;

    /**
     * Timeout in seconds to abort a scan after the last detection
     */
    private double timeoutAfterLastDetection = -1.0;

    /**
     * Timeout in seconds to abort a scan if a counter was marked as unreadable
     */
    private double timeoutUnreadableCounter = -1.0;

    /**
     * The insets of the image region used as region of interest
     */
    private Rect regionOfInterestInsets = null;

    /**
     * Flag to enable/disable the drawing of the region of interest visualization in the camera feed
     */
    private boolean showRegionOfInterest = false;

    /**
     * Flag to enable/disable the visualization of the barcode and meter reading result in the
     * camera feed
     */
    private boolean resultsOverlayVisible = true;

    /**
     * Flag to enable/disable debug information shown in the camera feed
     */
    private boolean debugOverlayVisible = false;

    /**
     * The auto focus pause passed to the view; only applied if not negative
     */
    private int autoFocusPause = -1;

    /**
     * The capture animation for meter reading detections
     *
     * @deprecated Use {@link MeterReadingView} methods instead.
     */
    @Deprecated
    public enum CaptureAnimation {
        NONE,
        FLASH
    }

    /**
     * The capture animation for meter reading detections
     */
    private MeterReadingView.CaptureAnimation meterReadingCaptureAnimation = null;

    /**
     * The capture animation for barcode detections
     */
    private MeterReadingView.CaptureAnimation barcodeCaptureAnimation = null;

    /**
     * Maps the deprecated fragment enum onto the view's enum. An unexpected constant is logged and
     * treated as NONE rather than failing.
     */
    private MeterReadingView.CaptureAnimation toPublicCaptureAnimation(CaptureAnimation captureAnimation) {
        switch (captureAnimation) {
            case FLASH: return MeterReadingView.CaptureAnimation.FLASH;
            case NONE: return MeterReadingView.CaptureAnimation.NONE;
            default:
                Log.e(TAG, "Unknown capture animation '" + captureAnimation.name() + "'!");
                return MeterReadingView.CaptureAnimation.NONE;
        }
    }

    /**
     * The color/alpha of the region of interest border visualization
     */
    private int regionOfInterestBorderColor = Color.rgb(163, 204, 0);

    /**
     * The thickness of the region of interest border visualization
     */
    private float regionOfInterestBorderThickness = -1.0f;

    /**
     * The color/alpha of the fill for the region of disinterest visualization
     */
    private int regionOfDisinterestFillColor = Color.argb(128, 193, 221, 78);

    /**
     * The settings for the region of interest derived from relative insets
     */
    private RectF regionOfInterestRelativeInsets = null;

    /**
     * The color/alpha of the counter border visualization
     */
    private int counterBorderColor = Color.RED;

    /**
     * The thickness of the counter border visualization
     */
    private float counterBorderThickness = -1.0f;

    /**
     * The color/alpha of the barcode border visualization
     */
    private int barcodeBorderColor = Color.BLUE;

    /**
     * The thickness of the barcode border visualization
     */
    private float barcodeBorderThickness = -1.0f;

    /**
     * The relay passed to the view for meter readings, or {@code null} if the activity does not
     * implement {@link MeterReadingListener}.
     */
    private MeterReadingViewListener meterReadingListener;

    /**
     * The relay passed to the view for barcodes, or {@code null} if the activity does not
     * implement {@link BarcodeReadingListener}.
     */
    private BarcodeReadingViewListener barcodeReadingListener;

    /**
     * The managed {@link MeterReadingView} instance.
     */
    private MeterReadingView meterReadingView;

    /**
     * This class collects the callbacks registered by the activity and relays them to the
     * fragment as defined by {@link MeterReadingView}.
     */
    private class ListenerRelay implements CameraViewListener, MeterReadingViewListener,
            BarcodeReadingViewListener {
        /**
         * The listener for the {@link MeterReadingFragment}'s camera
         */
        private CameraListener cameraListener;

        void setCameraListener(final CameraListener cameraListener) {
            this.cameraListener = cameraListener;
        }

        /**
         * Camera errors are not forwarded, because CameraListener is only given ready and layout
         * events here.
         */
        @Override
        public void onCameraViewCameraError(MeterReadingView meterReadingView) {
        }

        @Override
        public void onCameraViewCameraReady(MeterReadingView meterReadingView) {
            // The listener is copied into a local before the null check, so a concurrent
            // setCameraListener cannot make it null between check and call.
            CameraListener listener = cameraListener;
            if (listener != null)
                listener.onCameraReady(MeterReadingFragment.this);
        }

        @Override
        public void onCameraViewLayoutChanged(MeterReadingView meterReadingView, boolean changed,
                                              int left, int top, int right, int bottom) {
            // Insets set before the view existed reach it only now that it has a size.
            if (regionOfInterestInsets != null)
                meterReadingView.setRegionOfInterestInsets(regionOfInterestInsets);
            if (regionOfInterestRelativeInsets != null)
                meterReadingView.setRegionOfInterestRelativeInsets(regionOfInterestRelativeInsets);
            CameraListener listener = cameraListener;
            if (listener != null)
                listener.onLayoutChanged(MeterReadingFragment.this, changed, left, top, right, bottom);
        }

        /**
         * The listener for the {@link MeterReadingFragment}'s meter reading detections
         */
        private MeterReadingListener meterReadingListener;

        void setMeterReadingListener(final MeterReadingListener meterReadingListener) {
            this.meterReadingListener = meterReadingListener;
        }

        @Override
        public void onFirstDetection(MeterReadingView meterReadingView) {
            // The same local-copy pattern is used for every relayed callback.
            MeterReadingListener listener = meterReadingListener;
            if (listener != null)
                listener.onFirstDetection(MeterReadingFragment.this);
        }

        @Override
        public void onScanReadings(MeterReadingView meterReadingView,
                                   List<MeterReadingResult> results,
                                   Bitmap image,
                                   Metadata infos) {
            MeterReadingListener listener = meterReadingListener;
            if (listener != null)
                listener.onScanReadings(MeterReadingFragment.this, results, image, infos);
        }

        /**
         * The listener for the {@link MeterReadingFragment}'s barcode detections.
         */
        private BarcodeReadingListener barcodeReadingListener;

        void setBarcodeReadingListener(final BarcodeReadingListener barcodeReadingListener) {
            this.barcodeReadingListener = barcodeReadingListener;
        }

        @Override
        public void onScanBarcodes(MeterReadingView meterReadingView,
                                   List<BarcodeReadingResult> results,
                                   Bitmap image,
                                   Metadata infos) {
            BarcodeReadingListener listener = barcodeReadingListener;
            if (listener != null)
                listener.onScanBarcodes(MeterReadingFragment.this, results, image, infos);
        }
    }

    /**
     * The instance of {@link ListenerRelay}.
     */
    private ListenerRelay listenerRelay = new ListenerRelay();

    /**
     * Stores the last orientation value for checking later if the orientation changed, in which
     * case the {@link MeterReadingView} is disabled and enabled again.
     */
    private int lastOrientation;

    /**
     * Returns if the device's architecture is supported by the library.
     *
     * @return {@code true} if the library was successfully loaded, {@code false} otherwise.
     */
    public static boolean isArchitectureSupported() {
        // This reports the result of the one-time native library load.
        return architectureSupported;
    }

    @Override
    public void onAttach(Activity activity) {
        // The superclass is called first so the fragment is attached before listeners are wired.
        // The cast check below then fails fast with a ClassCastException if the host activity does
        // not implement CameraListener.
        super.onAttach(activity);

        // Cast context to registered listeners
        if (!(activity instanceof CameraListener))
            throw new ClassCastException(activity.toString() +
                    " must implement CameraListener!");

        // Get CameraView reference & set relay
        listenerRelay.setCameraListener((CameraListener)activity);
        // The view exists only if onCreateView ran before this attach, for example on re-attach.
        // Otherwise onCreateView installs the relays itself from the fields set here.
        if (meterReadingView != null)
            meterReadingView.setCameraViewListener(listenerRelay);

        // Get MeterReadingView reference & set relay
        if (activity instanceof MeterReadingListener) {
            listenerRelay.setMeterReadingListener((MeterReadingListener) activity);
            // The view is given the shared relay, not the activity itself, so callbacks arrive
            // with this fragment as their source, as MeterReadingListener expects.
            meterReadingListener = listenerRelay;
        } else {
            // A null listener field means the view receives no meter-reading callbacks at all. The
            // relay's old activity reference is kept but is never reached through this field.
            meterReadingListener = null;
        }
        if (meterReadingView != null)
            meterReadingView.setMeterReadingViewListener(meterReadingListener);

        // Get BarcodeReadingListener reference & set relay
        if (activity instanceof BarcodeReadingListener) {
            listenerRelay.setBarcodeReadingListener((BarcodeReadingListener) activity);
            barcodeReadingListener = listenerRelay;
        } else {
            // As with meter readings, null here means no barcode callbacks are installed on the
            // view.
            barcodeReadingListener = null;
        }
        if (meterReadingView != null)
            meterReadingView.setBarcodeReadingViewListener(barcodeReadingListener);

        // If we got none listeners, warn the user about it
        if (meterReadingListener == null && barcodeReadingListener == null) {
            Log.w(TAG, String.format("Your activity '%s' does neither implement " +
                    "MeterReadingListener nor BarcodeReadingListener. You will not be able " +
                    "to receive reading results!", activity.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The view is disabled on detach, but the view itself and its relay are kept. The activity
        // references inside the relay stay until the next onAttach replaces them.
        if (meterReadingView != null)
            meterReadingView.disableView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only an actual orientation change restarts the view. Other configuration changes, such
        // as keyboard or locale, pass straight to the superclass and leave the camera running.
        if (newConfig.orientation != lastOrientation) {
            // The new orientation is recorded before the restart. A later callback with the same
            // orientation does not restart the view again.
            lastOrientation = newConfig.orientation;

            // The view is disabled before any decision about re-enabling, so after a rotation in
            // an unfocused multi-window activity the camera stays off until the next onResume.
            meterReadingView.disableView();

            // Before Android N there is no multi-window mode, so the view is always re-enabled
            // there. From N on, it is re-enabled only when the host activity is not in
            // multi-window mode or currently has window focus, so a background split-screen window
            // does not restart the camera.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                    (getContext() != null && getContext() instanceof Activity &&
                    (!((Activity) getContext()).isInMultiWindowMode() ||
                            ((Activity) getContext()).hasWindowFocus()))) {
                meterReadingView.enableView();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.log(TAG, "onCreateView()");

        // Create parent view group implementing the fragment's interface
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Assure the meterReadingView field is instantiated; a view kept from an earlier
        // onCreateView leaves its old layout before it joins the new one.
        if (meterReadingView == null) {
            meterReadingView = new MeterReadingView(getActivity());
        } else if (meterReadingView.getParent() != null) {
            ((ViewGroup) meterReadingView.getParent()).removeView(meterReadingView);
        }

        // These fields start at INVALID and are always forwarded, so the view receives INVALID
        // when the caller never set them.
        meterReadingView.setIntegerDigits(integerDigits);
        meterReadingView.setFractionDigits(fractionDigits);
        meterReadingView.setNumberOfCounters(numberOfCounters);
        meterReadingView.setMeterAppearance(meterAppearance);

        meterReadingView.setZoom(zoom);
        // Negative timeouts, thicknesses and focus pause mean "not set". In that case the view's
        // own defaults are left untouched. For example, the initial -1.0 for
        // timeoutAfterLastDetection skips this call.
        if (timeout >= 0)
            meterReadingView.setTimeout(timeout);
        if (timeoutAfterLastDetection >= 0)
            meterReadingView.setTimeoutAfterLastDetection(timeoutAfterLastDetection);
        if (timeoutUnreadableCounter >= 0.0)
            meterReadingView.setTimeoutUnreadableCounter(timeoutUnreadableCounter);
        meterReadingView.setBarcodeFormats(barcodeFormats);
        // Pixel and relative insets are both applied if both were set. The relative insets come
        // second, so they are the last ones passed to the view.
        if (regionOfInterestInsets != null)
            meterReadingView.setRegionOfInterestInsets(regionOfInterestInsets);
        if (regionOfInterestRelativeInsets != null)
            meterReadingView.setRegionOfInterestRelativeInsets(regionOfInterestRelativeInsets);
        meterReadingView.setShowRegionOfInterest(showRegionOfInterest);
        meterReadingView.setDebugOverlayVisible(debugOverlayVisible);
        meterReadingView.setResultsOverlayVisible(resultsOverlayVisible);
        if (autoFocusPause >= 0)
            meterReadingView.setAutoFocusPause(autoFocusPause);
        // A null animation means the caller never chose one, so the view keeps its own default.
        if (barcodeCaptureAnimation != null)
            meterReadingView.setBarcodeCaptureAnimation(barcodeCaptureAnimation);
        if (meterReadingCaptureAnimation != null)
            meterReadingView.setMeterReadingCaptureAnimation(meterReadingCaptureAnimation);

        meterReadingView.setRegionOfInterestBorderColor(regionOfInterestBorderColor);
        if (regionOfInterestBorderThickness >= 0)
            meterReadingView.setRegionOfInterestBorderThickness(regionOfInterestBorderThickness);
        meterReadingView.setRegionOfDisinterestFillColor(regionOfDisinterestFillColor);
        meterReadingView.setCounterBorderColor(counterBorderColor);
        if (counterBorderThickness >= 0)
            meterReadingView.setCounterBorderThickness(counterBorderThickness);
        meterReadingView.setBarcodeBorderColor(barcodeBorderColor);
        if (barcodeBorderThickness >= 0)
            meterReadingView.setBarcodeBorderThickness(barcodeBorderThickness);

        // Set listeners
        meterReadingView.setBarcodeReadingViewListener(barcodeReadingListener);
        meterReadingView.setMeterReadingViewListener(meterReadingListener);
        meterReadingView.setCameraViewListener(listenerRelay);

        // The view fills the wrapping FrameLayout, which itself matches its parent. The layout is
        // what the fragment returns as its root view.
        frameLayout.addView(meterReadingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return frameLayout;
    }

    @Override
    public void onDestroy() {
        DebugLog.log(TAG, "onDestroy()");

        // The view may be disabled more than once across onPause, onDetach and onDestroy.
        if (meterReadingView != null)
            meterReadingView.disableView();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        DebugLog.log(TAG, "onPause: Disabling MeterReadingView");

        // The camera is released on pause, so a paused fragment never holds it. It is enabled
        // again only in onResume or onActivityCreated.
        if (meterReadingView != null)
            meterReadingView.disableView();

        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.log(TAG, "onResume: Enabling MeterReadingView");

        // The superclass runs before the camera is enabled, mirroring onPause, where the camera is
        // disabled before the superclass call.
        super.onResume();

        if (meterReadingView != null)
            meterReadingView.enableView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.log(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // This enables the camera as soon as the activity exists, in addition to onResume. It
        // relies on onCreateView having already created meterReadingView.
        meterReadingView.enableView();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (meterReadingView != null) {
            // Save the state of the meterReadingView
            outState.putParcelable("STATE_METER_READING_VIEW", meterReadingView.onSaveInstanceState());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore meterReadingView state
        if (meterReadingView != null && savedInstanceState != null
                && savedInstanceState.containsKey("STATE_METER_READING_VIEW")) {
            meterReadingView.onRestoreInstanceState(savedInstanceState.getParcelable("STATE_METER_READING_VIEW"));
        }
    }


    /**
     * Returns the barcode formats that can be scanned for with this device.
     *
     * @return the list of supported {@link BarcodeFormat}s for this device.
     */
    public ArrayList<BarcodeFormat> getAvailableBarcodeFormats() {
        // Before the view exists, an empty list is returned rather than null.
        if (meterReadingView != null) {
            return meterReadingView.getAvailableBarcodeFormats();
        }

        return new ArrayList<>();
    }

    /**
     * Returns the currently set color/alpha used as the barcode border visualization.
     *
     * @return the color/alpha of the barcode border visualization
     */
    public int getBarcodeBorderColor() {
        // Getters refresh the cached field from the live view when one exists. The cache therefore
        // holds the last known value, and that value is applied to a view created later.
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            barcodeBorderColor = view.getBarcodeBorderColor();
        }

        return barcodeBorderColor;
    }

    /**
     * Returns the currently set thickness of the barcode border visualization.
     *
     * @return the thickness of the barcode border visualization
     */
    public float getBarcodeBorderThickness() {
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            barcodeBorderThickness = view.getBarcodeBorderThickness();
        }

        return barcodeBorderThickness;
    }

    /**
     * Returns the current capture animation to be played for a barcode detection.
     *
     * @return the capture animation to be played for a barcode detection
     *
     * @deprecated Use {@link #getBarcodeViewCaptureAnimation()} instead.
     */
    @Deprecated
    public CaptureAnimation getBarcodeCaptureAnimation() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            barcodeCaptureAnimation = view.getBarcodeCaptureAnimation();

        // This uses the cached value, which stays null if no animation was ever set and no view
        // exists yet.
        return toCaptureAnimation(barcodeCaptureAnimation);
    }

    /**
     * Returns the current set of barcode formats that are scanned for.
     *
     * @return the current set of barcodes that are scanned for
     */
    public ArrayList<BarcodeFormat> getBarcodeFormats() {
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            // Once a view exists, the cached list is replaced by whatever list the view returns.
            barcodeFormats = view.getBarcodeFormats();
        }

        return barcodeFormats;
    }

    /**
     * Returns the current capture animation to be played for a barcode detection.
     *
     * @return the capture animation to be played for a barcode detection
     */
    public MeterReadingView.CaptureAnimation getBarcodeViewCaptureAnimation() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            barcodeCaptureAnimation = view.getBarcodeCaptureAnimation();

        return barcodeCaptureAnimation;
    }

    /**
     * Returns the currently set color/alpha used as the meter reading border visualization.
     *
     * @return the color/alpha of the meter reading border visualization
     */
    public int getCounterBorderColor() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            counterBorderColor = view.getCounterBorderColor();

        return counterBorderColor;
    }

    /**
     * Returns the currently set thickness of the meter reading border visualization.
     *
     * @return the thickness of the meter reading border visualization
     */
    public float getCounterBorderThickness() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            counterBorderThickness = view.getCounterBorderThickness();

        return counterBorderThickness;
    }

    /**
     * Returns the number of fraction digits of the device to be recognized.
     *
     * @return the number of fraction digits of the device to be recognized, either {@link #AUTOMATIC},
     *          {@link #INVALID} if the value is not set, or a value greater than or equal to 0.
     */
    public int getFractionDigits() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            fractionDigits = view.getFractionDigits();

        return fractionDigits;
    }

    /**
     * Returns the number of integer digits of the device to be recognized.
     *
     * @return the number of integer digits of the device to be recognized, either {@link #AUTOMATIC},
     *          {@link #INVALID} if the value is not set, or a value greater than or equal to 0.
     */
    public int getIntegerDigits() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            integerDigits = view.getIntegerDigits();

        return integerDigits;
    }

    /**
     * Returns the appearance of the meter that should be read.
     *
     * @return the appearance of the meter to be read
     */
    public MeterAppearance getMeterAppearance() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            meterAppearance = view.getMeterAppearance();

        return meterAppearance;
    }

    /**
     * Returns the current capture animation to be played for a meter reading detection.
     *
     * @return the capture animation to be played for a meter reading detection
     *
     * @deprecated Use {@link #getMeterReadingViewCaptureAnimation()} instead.
     */
    @Deprecated
    public CaptureAnimation getMeterReadingCaptureAnimation() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            meterReadingCaptureAnimation = view.getMeterReadingCaptureAnimation();

        return toCaptureAnimation(meterReadingCaptureAnimation);
    }

    /**
     * Gets the internally used and managed {@link MeterReadingView}.
     *
     * @return the internally used and managed {@link MeterReadingView}
     */
    public MeterReadingView getMeterReadingView() {
        return meterReadingView;
    }

    /**
     * Returns the current capture animation to be played for a meter reading detection.
     *
     * @return the capture animation to be played for a meter reading detection
     */
    public MeterReadingView.CaptureAnimation getMeterReadingViewCaptureAnimation() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            meterReadingCaptureAnimation = view.getMeterReadingCaptureAnimation();

        return meterReadingCaptureAnimation;
    }

    /**
     * Returns the number of counters of the device to be recognized.
     *
     * @return the number of counters of the device to be recognized, either {@link #AUTOMATIC},
     *          {@link #INVALID} if the value is not set, or a value greater than or equal to 0.
     */
    public int getNumberOfCounters() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            numberOfCounters = view.getNumberOfCounters();

        return numberOfCounters;
    }

    /**
     * Returns the currently set color/alpha of the fill for the region of disinterest visualization.
     *
     * @return the currently set color/alpha of the fill for the region of disinterest visualization
     */
    public int getRegionOfDisinterestFillColor() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            regionOfDisinterestFillColor = view.getRegionOfDisinterestFillColor();

        return regionOfDisinterestFillColor;
    }

    /**
     * Gets the region of interest as a {@link Rect}.
     *
     * @return the region of interest as a {@link Rect}, or {@code null} if there is no view yet.
     */
    public final Rect getRegionOfInterest() {
        // Unlike the insets getter, no cached value is kept. Null means only that there is no view
        // yet.
        final MeterReadingView view = meterReadingView;
        if (view != null)
            return view.getRegionOfInterest();

        return null;
    }

    /**
     * Returns the currently set color/alpha used as the region of interest border visualization.
     *
     * @return the color/alpha of the region of interest border visualization
     */
    public int getRegionOfInterestBorderColor() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            regionOfInterestBorderColor = view.getRegionOfInterestBorderColor();

        return regionOfInterestBorderColor;
    }

    /**
     * Returns the currently set thickness of the region of interest border visualization.
     *
     * @return the thickness of the region of interest border visualization
     */
    public float getRegionOfInterestBorderThickness() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            regionOfInterestBorderThickness = view.getRegionOfInterestBorderThickness();

        return regionOfInterestBorderThickness;
    }

    /**
     * Returns the insets to be used as the region of interest.
     *
     * @return the insets to be used as the region of interest
     */
    public final Rect getRegionOfInterestInsets() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            regionOfInterestInsets = view.getRegionOfInterestInsets();

        return regionOfInterestInsets;
    }

    /**
     * Returns whether the region of interest is set to be visualized.
     *
     * @return {@code true} if the region of interest is set to be visualized, otherwise
     *          {@code false}
     */
    public boolean getShowRegionOfInterest() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            showRegionOfInterest = view.getShowRegionOfInterest();

        return showRegionOfInterest;
    }

    /**
     * Returns the timeout in seconds to abort a meter reading detection in progress.
     *
     * @return the timeout in seconds to abort a meter reading detection in progress
     */
    public double getTimeout() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            timeout = view.getTimeout();

        return timeout;
    }

    /**
     * Returns the timeout in seconds to abort a meter reading detection after the last detection.
     *
     * @return the timeout in seconds to abort a meter reading detection after the last detection
     */
    public double getTimeoutAfterLastDetection() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            timeoutAfterLastDetection = view.getTimeoutAfterLastDetection();

        return timeoutAfterLastDetection;
    }

    /**
     * Returns the timeout in seconds to abort a meter reading detection when a counter was marked
     * as unreadable.
     *
     * @return the timeout in seconds to abort a meter reading detection when a counter was marked
     *          as unreadable
     */
    public double getTimeoutUnreadableCounter() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            timeoutUnreadableCounter = view.getTimeoutUnreadableCounter();

        return timeoutUnreadableCounter;
    }

    /**
     * Returns the digital zoom factor to be applied to the image passed to the recognition engine.
     *
     * @return the digital zoom factor to be applied to the image passed to the recognition engine
     */
    public double getZoom() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            zoom = view.getZoom();

        return zoom;
    }

    /**
     * Whether the currently bound camera/optics device has a torch.
     *
     * @return {@code true} if the bound camera/optics device has a torch, otherwise {@code false}.
     */
    public boolean hasTorch() {
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            return view.hasTorch();
        } else {
            // Torch access needs a live view. Without one, an InternalError is thrown instead of a
            // default value being returned.
            throw new InternalError("Cannot query torch state before onCameraViewCameraReady() is invoked.");
        }
    }

    /**
     * Initiate a manual capture to obtain a meter reading.
     */
    public void initiateManualCapture() {
        // This assumes the view exists. It is called directly, unlike the guarded methods around
        // it.
        meterReadingView.initiateManualCapture();
    }

    /**
     * Returns {@code true} if the debug overlay is visible, {@code false} otherwise.
     *
     * @return {@code true} if the debug overlay is visible, {@code false} otherwise.
     */
    public boolean isDebugOverlayVisible() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            debugOverlayVisible = view.isDebugOverlayVisible();

        return debugOverlayVisible;
    }

    /**
     * Returns {@code true} if the results overlay is visible, {@code false} otherwise.
     *
     * @return {@code true} if the results overlay is visible, {@code false} otherwise.
     */
    public boolean isResultsOverlayVisible() {
        final MeterReadingView view = meterReadingView;
        if (view != null)
            resultsOverlayVisible = view.isResultsOverlayVisible();

        return resultsOverlayVisible;
    }

    /**
     * Whether the device's torch is currently turned on.
     *
     * @return {@code true} if the torch is currently turned on, otherwise {@code false}.
     */
    public boolean isTorchOn() {
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            return view.isTorchOn();
        } else {
            throw new InternalError("Cannot query torch state before onCameraViewCameraReady() is invoked.");
        }
    }

    /**
     * Sets the color/alpha to be used as the barcode border visualization.
     *
     * @param color the color/alpha to be used as the barcode border visualization
     */
    public void setBarcodeBorderColor(int color) {
        // Setters always store the value first, so it survives until onCreateView even when no
        // view exists yet. It is also pushed at once when a view exists.
        barcodeBorderColor = color;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setBarcodeBorderColor(color);
    }

    /**
     * Sets the thickness of the barcode border visualization.
     *
     * @param thickness the thickness of the barcode border visualization
     */
    public void setBarcodeBorderThickness(float thickness) {
        barcodeBorderThickness = thickness;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setBarcodeBorderThickness(thickness);
    }

    /**
     * Sets the capture animation to be played for a barcode detection.
     *
     * @param captureAnimation the capture animation to be played for a barcode detection
     */
    public void setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation captureAnimation) {
        barcodeCaptureAnimation = captureAnimation;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setBarcodeCaptureAnimation(captureAnimation);
    }

    /**
     * Sets the set of barcode formats the fragment should scan for.
     *
     * @param barcodeFormats the set of barcode formats the fragment should scan for
     */
    public void setBarcodeFormats(ArrayList<BarcodeFormat> barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setBarcodeFormats(barcodeFormats);
    }

    /**
     * Sets the color/alpha to be used as the meter reading counter border visualization.
     *
     * @param color the color/alpha to be used as the meter reading counter border visualization
     */
    public void setCounterBorderColor(int color) {
        counterBorderColor = color;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setCounterBorderColor(color);
    }

    /**
     * Sets the thickness of the meter reading counter border visualization.
     *
     * @param thickness the thickness of the meter reading counter border visualization
     */
    public void setCounterBorderThickness(float thickness) {
        counterBorderThickness = thickness;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setCounterBorderThickness(thickness);
    }

    /**
     * Sets if the debug overlay is visible.
     *
     * @param visible {@code true} to show the debug overlay, {@code false} to hide it
     */
    public void setDebugOverlayVisible(boolean visible) {
        debugOverlayVisible = visible;
        final MeterReadingView view = meterReadingView;
        // The live view is updated through setShowDebugInfos, while onCreateView uses
        // setDebugOverlayVisible for the same stored flag.
        if (view != null)
            view.setShowDebugInfos(visible);
    }

    /**
     * Sets the number of fraction digits of the device to be recognized.
     *
     * @param fractionDigits must take the values (positive integer) {@link #AUTOMATIC},
     *                      or {@link #INVALID}
     */
    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setFractionDigits(fractionDigits);
    }

    /**
     * Sets the number of integer digits of the device to be recognized.
     *
     * @param integerDigits must take the values (positive integer) {@link #AUTOMATIC},
     *                      or {@link #INVALID}
     */
    public void setIntegerDigits(int integerDigits) {
        this.integerDigits = integerDigits;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setIntegerDigits(integerDigits);
    }

    /**
     * Sets the meter appearance the fragment should scan for.
     *
     * @param appearance the meter appearance the fragment should scan for
     */
    public void setMeterAppearance(MeterAppearance appearance) {
        this.meterAppearance = appearance;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setMeterAppearance(appearance);
    }

    /**
     * Sets the capture animation to be played for a meter reading detection.
     *
     * @param captureAnimation the capture animation to be played for a meter reading detection
     */
    public void setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation captureAnimation) {
        meterReadingCaptureAnimation = captureAnimation;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setMeterReadingCaptureAnimation(captureAnimation);
    }

    /**
     * Sets the number of counters of the device to be recognized.
     *
     * @param numberOfCounters must take the values (positive integer) {@link #AUTOMATIC},
     *                      or {@link #INVALID}
     */
    public void setNumberOfCounters(int numberOfCounters) {
        this.numberOfCounters = numberOfCounters;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setNumberOfCounters(numberOfCounters);
    }

    /**
     * Sets the color/alpha of the fill for the region of disinterest visualization.
     *
     * @param color the color/alpha of the fill for the region of disinterest visualization
     */
    public void setRegionOfDisinterestFillColor(int color) {
        regionOfDisinterestFillColor = color;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setRegionOfDisinterestFillColor(color);
    }

    /**
     * Sets the color/alpha to be used as the region of interest border visualization.
     *
     * @param color the color/alpha to be used as the region of interest border visualization
     */
    public void setRegionOfInterestBorderColor(int color) {
        regionOfInterestBorderColor = color;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setRegionOfInterestBorderColor(color);
    }

    /**
     * Sets the thickness of the region of interest border visualization.
     *
     * @param thickness the thickness of the region of interest border visualization
     */
    public void setRegionOfInterestBorderThickness(float thickness) {
        regionOfInterestBorderThickness = thickness;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setRegionOfInterestBorderThickness(thickness);
    }

    /**
     * Sets the color of the drawn region of interest rectangle.
     *
     * @param color the color to set
     *
     * @deprecated Use {@link #setRegionOfInterestBorderColor(int)} instead
     */
    @Deprecated
    public void setRegionOfInterestColor(int color) {
        // Forwards to the current setter, so both names update the same field.
        setRegionOfInterestBorderColor(color);
    }

    /**
     * Sets the insets to be used as the region of interest.
     *
     * @param insets the insets to be used as the region of interest
     */
    public boolean setRegionOfInterestInsets(Rect insets) {
        // Without a view the insets are only stored and false is returned. A false result
        // therefore does not mean the insets were rejected; they are still applied once the
        // view has been laid out.
        this.regionOfInterestInsets = insets;
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            return view.setRegionOfInterestInsets(insets);
        }

        return false;
    }

    /**
     * Sets the region of interest via relative insets to the used scan preview frame.
     *
     * @param insets the relative insets to derive the region of interest from
     */
    public boolean setRegionOfInterestRelativeInsets(final RectF insets) {
        // As with pixel insets, false here can simply mean there is no view yet.
        this.regionOfInterestRelativeInsets = insets;
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            return view.setRegionOfInterestRelativeInsets(insets);
        }
        return false;
    }

    /**
     * Sets if the visualization of the barcode and meter reading results in the camera feed is visible.
     *
     * @param visible {@code true} to show the visualization, {@code false} to hide it
     */
    public void setResultsOverlayVisible(boolean visible) {
        resultsOverlayVisible = visible;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setResultsOverlayVisible(visible);
    }

    /**
     * Sets if the visualization of the region of interest in the camera feed is visible.
     *
     * @param visible {@code true} to show the region of interest, {@code false} to hide it
     */
    public void setShowRegionOfInterest(boolean visible) {
        showRegionOfInterest = visible;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setShowRegionOfInterest(visible);
    }

    /**
     * Sets the timeout in seconds to abort a meter reading detection in progress.
     *
     * @param timeout the timeout in seconds to abort a meter reading detection in progress
     */
    public void setTimeout(double timeout) {
        // The timeout is forwarded to a live view; onCreateView pushes it to a newly created view.
        this.timeout = timeout;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setTimeout(timeout);
    }

    /**
     * Sets the timeout in seconds to abort a meter reading detection after the last detection.
     *
     * @param timeout the timeout in seconds to abort a meter reading detection after the last
     *                detection
     */
    public void setTimeoutAfterLastDetection(double timeout) {
        this.timeoutAfterLastDetection = timeout;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setTimeoutAfterLastDetection(timeout);
    }

    /**
     * Sets the timeout in seconds to abort a meter reading detection when a counter was marked as
     * unreadable.
     *
     * @param timeout the timeout in seconds to abort a meter reading detection when a counter was marked as
     *                unreadable
     */
    public void setTimeoutUnreadableCounter(double timeout) {
        this.timeoutUnreadableCounter = timeout;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setTimeoutUnreadableCounter(timeout);
    }

    /**
     * Turns the device's torch on or off.
     *
     * @param turnOn {@code true} if the torch should be turned on, {@code false} if it should be
     *               turned off.
     */
    public void setTorchOn(boolean turnOn) {
        final MeterReadingView view = meterReadingView;
        if (view != null) {
            view.setTorchOn(turnOn);
        } else {
            throw new InternalError("Cannot set torch state before onCameraViewCameraReady() is invoked.");
        }
    }

    /**
     * Sets the digital zoom factor to be applied to the image passed to the recognition engine.
     *
     * @param zoom the digital zoom factor to be applied to the image passed to the recognition engine
     */
    public void setZoom(double zoom) {
        this.zoom = zoom;
        final MeterReadingView view = meterReadingView;
        if (view != null)
            view.setZoom(zoom);
    }

    /**
     * Disables auto focusing functionality.
     *
     * @return Returns {@code true} if auto focusing could be disabled, otherwise {@code false}.
     */
    public boolean disableAutoFocus() {
        // Without a view this returns false and does nothing.
        return meterReadingView != null && meterReadingView.disableAutoFocus();
    }

    /**
     * Enables auto focusing functionality.
     *
     * @return Returns {@code true} if auto focusing could be enabled, otherwise {@code false}.
     */
    public boolean enableAutoFocus() {
        return meterReadingView != null && meterReadingView.enableAutoFocus();
    }

    /**
     * Trigger the camera's capture animation manually.
     *
     * @param captureAnimation the type of animation to initiate
     */
    public void animateCapture(MeterReadingView.CaptureAnimation captureAnimation) {
        // Without a view this does nothing.
        if (meterReadingView != null) {
            meterReadingView.animateCapture(captureAnimation);
        }
    }

    /**
     * Trigger the camera's capture animation manually.
     *
     * @param captureAnimation the type of animation to initiate
     *
     * @deprecated Use {@link #animateCapture(MeterReadingView.CaptureAnimation)} instead.
     */
    @Deprecated
    public void animateCapture(CaptureAnimation captureAnimation) {
        if (meterReadingView != null) {
            meterReadingView.animateCapture(toPublicCaptureAnimation(captureAnimation));
        }
    }

    /**
     * Sets the capture animation to be played for a barcode detection.
     *
     * @param captureAnimation the capture animation to be played for a barcode detection
     *
     * @deprecated Use {@link #setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation)} instead.
     */
    @Deprecated
    public void setBarcodeCaptureAnimation(CaptureAnimation captureAnimation) {
        // The converted value is stored, so getters and later view creation use the view's enum
        // regardless of which setter was called.
        barcodeCaptureAnimation = toPublicCaptureAnimation(captureAnimation);
        if (meterReadingView != null)
            meterReadingView.setBarcodeCaptureAnimation(barcodeCaptureAnimation);
    }

    /**
     * Sets the capture animation to be played for a meter reading detection.
     *
     * @param captureAnimation the capture animation to be played for a meter reading detection
     *
     * @deprecated Use {@link #setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation)} instead.
     */
    @Deprecated
    public void setMeterReadingCaptureAnimation(CaptureAnimation captureAnimation) {
        meterReadingCaptureAnimation = toPublicCaptureAnimation(captureAnimation);
        if (meterReadingView != null)
            meterReadingView.setMeterReadingCaptureAnimation(meterReadingCaptureAnimation);
    }

    /**
     * This is the reverse of toPublicCaptureAnimation, used by the deprecated getters to hand back
     * the fragment's own enum type.
     */
    private CaptureAnimation toCaptureAnimation(MeterReadingView.CaptureAnimation captureAnimation) {
        if (captureAnimation == null)
            return null;
        switch (captureAnimation) {
            case FLASH: return CaptureAnimation.FLASH;
            case NONE: return CaptureAnimation.NONE;
            default:
                Log.e(TAG, "Unknown capture animation '" + captureAnimation.name() + "'!");
                return CaptureAnimation.NONE;
        }
    }

}
