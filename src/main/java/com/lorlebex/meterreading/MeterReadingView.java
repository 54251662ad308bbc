/*
 * Wraps a preview source (live camera, video asset or still image) in a FrameLayout with a results
 * layer, a barcode layer and a multi-window placeholder on top. It feeds preview frames to a
 * native multi-threaded meter reader and to barcode analyzers, and hands captures to listeners.
 * Frames arrive through the inner CameraEventHandler: onFrame collects the previous native result,
 * lets evaluateCapture decide whether to capture, and then submits the current frame for detection
 * inside the region of interest. evaluateCapture and deliverCapture turn regions into results with
 * metadata and call the listener on the main thread, while barcode tasks report back through
 * onReadingsReady. Configuration comes from XML attributes or setters, is kept in fields that the
 * frame path reads on each call, and is saved to and restored from a Bundle.
 */
package com.lorlebex.meterreading;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Camera view that reads meter counters and barcodes from the camera preview.
 */
public final class MeterReadingView extends FrameLayout {
    /**
     * Constant used for the number of counters if it is to be determined automatically.
     */
    @SuppressWarnings("JavadocReference")
    public static final int AUTOMATIC = -999;
    /**
     * Constant used in setIntegerDigits and setFractionDigits to ignore constraint for these
     * values.
     */
    @SuppressWarnings("JavadocReference")
    public static final int INVALID = -1000;
    private static final String TAG = MeterReadingView.class.getCanonicalName();
    /**
     * Evaluated once when the class is loaded. When false, readAttributes creates no
     * meterReaderThread and onStarted leaves started false, so no meter detection runs.
     */
    private static final boolean nativeLibraryLoaded = NativeLibraryHelper.loadNativeLibraries();
    /**
     * This value becomes true as soon as isArchitectureSupported is called for the first time.
     */
    private static boolean archCheckPerformed = false;
    /**
     * Package-private and read both on the main thread and inside posted runnables; every use
     * re-checks it for null because onDetachedFromWindow clears it.
     */
    MeterReadingViewListener meterReadingViewListener;
    /**
     * The {@link CameraPreviewView} view used to display preview.
     */
    private CameraPreviewView cameraView;
    private CameraViewListener cameraViewListener;
    /**
     * getCameraState sets it true and setCameraState sets it false; onStateChanged shows the
     * blocking camera dialog only when the listener did not read the state during its callback.
     */
    private boolean cameraStateRead;
    private CameraState cameraState;
    private MeterReaderMultiThread meterReaderThread;
    /**
     * Regions from the native reader's confirmed results; evaluateCapture compares their count
     * with the expected number of counters to decide on an OCR capture.
     */
    private ArrayList<ContentRegion> lastReadingRegions = null;
    /**
     * Latest regions from the reader. The results layer draws them, onFrame joins their hints into
     * hintText, metadata reports them and evaluateCapture uses them as focus targets.
     */
    private ArrayList<ContentRegion> contentRegions;
    /**
     * Best-effort regions. They drive partial-success detection and supply the timeout and manual
     * captures, where the confirmed results may be incomplete.
     */
    private ArrayList<ContentRegion> visibleRegions;
    private RegionOverlayView resultsLayer;
    private RegionOverlayView barcodeLayer;
    private VisualizationMode meterVisualizationMode = VisualizationMode.Rectangle;
    private VisualizationMode barcodeVisualizationMode = VisualizationMode.Line;
    private List<ContentRegion> barcodeRegions;
    private BarcodeReadingViewListener barcodeReadingListener;
    /**
     * Non-null while a debug capture dialog is on screen; evaluateCapture returns early during
     * that time, and CaptureDialog.onStop clears it.
     */
    CaptureDialog captureDialog = null;
    /**
     * Built once by createNoisePattern and tiled over capture bitmaps by tileNoisePattern.
     */
    private Bitmap noisePattern;
    /**
     * Minimum pause in seconds between two region focus requests made by evaluateCapture.
     */
    private int autoFocusPauseSeconds = 4;
    private boolean autoFocusDisabled = false;
    private MeterAppearance meterAppearance = MeterAppearance.MECHANICAL_BLACK;
    /**
     * The digit constraints and the counter count start at INVALID, which means no constraint;
     * readAttributes or the setters replace them.
     */
    private int integerDigits = INVALID;
    private int fractionDigits = INVALID;
    private int numberOfCounters = INVALID;
    /**
     * Cached torch state. setTorchOn writes it before asking the camera, isTorchOn refreshes it
     * from the camera, and onCameraReady applies it again once the camera is ready.
     */
    private boolean torchOn = false;
    /**
     * When true, setMeterAppearance and setTorchAutoMode switch the torch on for LCD appearances
     * and off for all others.
     */
    private boolean torchAutoMode = true;
    private boolean resultsOverlayVisible = true;
    private CaptureAnimation meterCaptureAnimation = CaptureAnimation.FLASH;
    private CaptureAnimation barcodeCaptureAnimation = CaptureAnimation.NONE;
    private ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();
    /**
     * readAttributes replaces this value from the processor count before the reader thread is
     * created.
     */
    private int threadCount = 2;
    /**
     * Sampling state for the debug overlay: the frame count and time of the last sample, the
     * measured rate and the reader's runtime per frame, refreshed in onFrame once more than 2
     * seconds have passed.
     */
    private int framesAtLastSample = 0;
    private double lastSampleTime = 0;
    private double fpsActual = 0;
    private double msPerFrame = 0;
    /**
     * Counts native results collected in onFrame; capture metadata reports it.
     */
    private int processedBufferCount = 0;
    /**
     * True between onStarted and onStopped, and only when the native library loaded. It gates
     * capture evaluation, detection, barcode tasks and barcode callbacks.
     */
    private boolean started = false;
    /**
     * Set by initiateManualCapture and consumed by the next frame evaluation, or by the next frame
     * when no native reader exists.
     */
    private boolean manualCapturePending = false;
    /**
     * Time of first detection of meter reading in seconds.
     */
    private double firstDetectionTime = 0;
    /**
     * Started after each accepted focus request; evaluateCapture waits autoFocusPauseSeconds on it
     * before asking again. disableAutoFocus resets it.
     */
    private final FocusTimer autoFocusClock = new FocusTimer();
    /**
     * Started on the first onStarted and never reset in this class, so the elapsed time and the
     * overall timeout run on across camera restarts.
     */
    private final FocusTimer elapsedClock = new FocusTimer();
    /**
     * Timeouts in seconds; a value of 0 or below turns the related capture off in evaluateCapture.
     */
    private double unreadableTimeout = 0;
    private double timeoutAfterLastDetection = 0;
    private double timeout = 0;
    /**
     * Runs while counters are seen but not read completely; reaching unreadableTimeout triggers a
     * TIMEOUT_UNREADABLE_COUNTER capture.
     */
    private final FocusTimer unreadableClock = new FocusTimer();
    /**
     * Restarted on every evaluated frame with a partial detection, so its elapsed time measures
     * the gap since the last frame in which anything was seen.
     */
    private final FocusTimer lastDetectionClock = new FocusTimer();
    /**
     * Bitmap handed to the meter listener with each capture; onFrame replaces it with a copy of
     * the reader's bitmap or with the raw frame.
     */
    Bitmap lastBitmap = null;
    private String hintText = "";
    private MeterAppearance recognizedAppearance = MeterAppearance.INVALID;
    /**
     * Insets in view pixels, one for each edge; updateRegionOfInterest maps them into preview
     * coordinates.
     */
    private Rect regionOfInterestInsets = new Rect();
    /**
     * Region of interest in scaled preview coordinates, null until updateRegionOfInterest has run.
     * It is passed to detection and to barcode tasks and drawn by dispatchDraw.
     */
    private Rect regionOfInterest = null;
    /**
     * Region used for the last result. onFrame compares it with the current region to cancel an
     * outdated reading, and metadata reports it.
     */
    private Rect lastRegionOfInterest;
    private boolean showRegionOfInterest = false;
    /**
     * A single handler receives both the camera callbacks and the barcode task results.
     */
    private CameraEventHandler cameraEventHandler = new CameraEventHandler();
    private Paint roiFillPaint, roiBorderPaint;
    private boolean debugOverlayVisible = false;
    private List<ReadingAnalyzer> barcodeReaders = new ArrayList<>();
    private List<ReadingTask> barcodeTasks = new ArrayList<>();
    private LinearLayout multiWindowOverlay;
    /**
     * The four masks around the region of interest, rebuilt by updateRegionRects.
     */
    private Rect roiTopRect, roiLeftRect, roiRightRect, roiBottomRect;
    /**
     * True while a batch of barcode tasks is in flight. onFrame starts no new batch until
     * onReadingsReady has seen every task of the batch finish, or until cancelBarcodeTasks clears
     * it.
     */
    private boolean barcodeTaskRunning = false;

    /**
     * Uses a still image decoded from a drawable resource as the preview source. initialize runs
     * first, then the camera view is chosen, then readAttributes builds the child views, which
     * needs the camera view to exist.
     */
    public MeterReadingView(final Context context, int drawableId) {
        super(context);
        initialize();
        cameraView = new ImageCameraView(context);
        ((ImageCameraView) cameraView).setBitmap(BitmapFactory.decodeResource(getResources(), drawableId));
        readAttributes(null);
    }

    /**
     * Plays a video asset as the preview source instead of the camera; no XML attributes are read.
     */
    public MeterReadingView(final Context context, String assetFileName) {
        super(context);
        initialize();
        cameraView = new VideoPreviewView(context, assetFileName);
        readAttributes(null);
    }

    /**
     * Uses the live device camera; with no attributes, the field defaults stay in place.
     */
    public MeterReadingView(final Context context) {
        super(context);
        initialize();
        cameraView = new LiveCameraView(context);
        readAttributes(null);
    }

    /**
     * Layout-inflation constructor: a videoAssetName attribute selects video playback, otherwise
     * the live camera is used. readAttributes then reads the same attribute set again for
     * everything else.
     */
    public MeterReadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();

        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MeterReadingView,
                0, 0);

        try {
            final String assetName = a.getString(R.styleable.MeterReadingView_videoAssetName);
            if (assetName != null) {
                cameraView = new VideoPreviewView(context, attrs);
            }
        } finally {
            // Recycling in finally releases the TypedArray even if reading the attribute throws.
            a.recycle();
        }

        if (cameraView == null) {
            cameraView = new LiveCameraView(context, attrs);
        }

        readAttributes(attrs);
    }

    /**
     * Only the two LCD appearances count here. For example LCD gives true, while
     * MECHANICAL_BLACK_OR_LCD_EDL21 gives false, so torch auto mode leaves the torch off for it.
     */
    private static boolean isLcdAppearance(final MeterAppearance meterAppearance) {
        return MeterAppearance.LCD == meterAppearance || MeterAppearance.LCD_EDL21 == meterAppearance;
    }

    /**
     * Creates the blue barcode overlay on first use and returns the same instance afterwards, so
     * getters and setters work even before createViews adds it to the view tree.
     */
    private RegionOverlayView getBarcodeLayer() {
        if (barcodeLayer == null) {
            final Context context = this.getContext();
            if (context == null) {
                throw new InternalError("The MeterReadingView is not yet attached to an activity.");
            }
            barcodeLayer = new RegionOverlayView(context, Color.BLUE, Color.BLUE, barcodeVisualizationMode, 2f / 3);
        }

        return barcodeLayer;
    }

    private double getElapsedSeconds() {
        return elapsedClock.getElapsedSeconds();
    }

    private int getProcessedPixelBufferCount() {
        return processedBufferCount;
    }

    /**
     * Same lazy creation as getBarcodeLayer but in red. createViews adds this single instance, and
     * it also carries the capture flash of animateCapture.
     */
    private RegionOverlayView getResultsLayer() {
        if (resultsLayer == null) {
            final Context context = this.getContext();
            if (context == null) {
                throw new InternalError("The MeterReadingView is not yet attached to an activity.");
            }

            resultsLayer = new RegionOverlayView(context, Color.RED, Color.RED, meterVisualizationMode, 1f / 3);
        }

        return resultsLayer;
    }

    /**
     * Returns whether the native recognition library could be loaded successfully indicating whether
     * the current processor architecture is supported.
     */
    public static boolean isArchitectureSupported() {
        // Recording the call suppresses the status text about a missing native library that
        // onFrame would otherwise show.
        archCheckPerformed = true;
        return nativeLibraryLoaded;
    }

    /**
     * Forwards to the reader's static check, reordering the arguments so that the counter count
     * goes last.
     */
    public static boolean isMeterConfigurationValid(MeterAppearance appearance, int numberOfCounters, int integerDigits, int fractionDigits) {
        return MeterReaderMultiThread.isFullConfigurationValid(appearance, integerDigits, fractionDigits, numberOfCounters);
    }

    /**
     * Clearing the read flag lets onStateChanged tell whether the listener fetched the state
     * during its callback.
     */
    private void setCameraState(final CameraState cameraState) {
        this.cameraStateRead = false;
        this.cameraState = cameraState;
    }

    /**
     * Fades the results layer background from translucent white to transparent over 750 ms with
     * deceleration. It is posted to the main looper because captures are delivered from frame
     * callbacks. Barcode captures animate this same layer.
     */
    public void animateCapture(final CaptureAnimation captureAnimationType) {
        if (captureAnimationType == CaptureAnimation.NONE) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final ObjectAnimator colorAnim = ObjectAnimator.ofObject(
                        MeterReadingView.this.getResultsLayer(), "backgroundColor", new ArgbEvaluator(), 0x8FFFFFFF, 0);
                colorAnim.setDuration(750);
                colorAnim.setInterpolator(new DecelerateInterpolator());
                colorAnim.start();
            }
        });
    }

    /**
     * Cancels any pending focus before the camera leaves autofocus. Resetting the focus clock
     * means that once autofocus is on again, the first focus request in evaluateCapture is not
     * held back by the pause.
     */
    public boolean disableAutoFocus() {
        autoFocusClock.reset();
        cameraView.cancelAutoFocus();
        // The stored flag takes whether the camera switched to fixed focus, and that value is
        // returned.
        return this.autoFocusDisabled = cameraView.disableAutoFocus();
    }

    /**
     * Pauses the preview and releases barcode work: tasks are cancelled, and readers are closed
     * and cleared, so enableView has to recreate them. On API 24 and above, an Activity in
     * multi-window mode also gets the placeholder overlay shown.
     */
    public void disableView() {
        DebugLog.log(TAG, "disableView: Disabling camera view");
        cameraView.pausePreview();
        if (!barcodeTasks.isEmpty()) {
            for (final ReadingTask task : barcodeTasks) {
                task.cancel(true);
            }
            barcodeTasks.clear();
        }
        if (!barcodeReaders.isEmpty()) {
            for (final ReadingAnalyzer reader : barcodeReaders) {
                reader.close();
            }
            barcodeReaders.clear();
        }
        // A SecurityException from the multi-window query is swallowed so that the invalidate
        // below still runs.
        try {
            if (Build.VERSION.SDK_INT >= 24 && getContext() != null) {
                if (getContext() instanceof Activity) {
                    if (((Activity) getContext()).isInMultiWindowMode()) {
                        if (multiWindowOverlay != null) {
                            multiWindowOverlay.setVisibility(VISIBLE);
                        }
                    }
                }
            }
        } catch (SecurityException ignored) {
        }
        postInvalidate();
    }

    /**
     * Children draw first, so the masks and the border lie over the preview and both overlays;
     * toScreenRect maps each preview rectangle into view coordinates.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Masks are drawn only when a non-empty ROI exists and either the ROI is to be shown or
        // the camera view shows its debug overlay.
        if ((showRegionOfInterest || cameraView.isDebugOverlayVisible()) && regionOfInterest != null && !regionOfInterest.isEmpty()) {
            canvas.drawRect(cameraView.toScreenRect(roiTopRect), roiFillPaint);
            canvas.drawRect(cameraView.toScreenRect(roiLeftRect), roiFillPaint);
            canvas.drawRect(cameraView.toScreenRect(roiRightRect), roiFillPaint);
            canvas.drawRect(cameraView.toScreenRect(roiBottomRect), roiFillPaint);
            canvas.drawRect(cameraView.toScreenRect(regionOfInterest), roiBorderPaint);
        }
    }

    public boolean enableAutoFocus() {
        // Autofocus counts as disabled exactly when the camera cannot enable it; the method returns
        // the negation of the stored flag.
        return !(autoFocusDisabled = !cameraView.enableAutoFocus());
    }

    /**
     * Hides the multi-window placeholder, resumes the preview, and passes the stored formats back
     * through setBarcodeFormats. That call recreates the readers closed by disableView, but only
     * when the list is non-empty.
     */
    public void enableView() {
        DebugLog.log(TAG, "enableView: Enabling camera view");
        if (multiWindowOverlay != null) {
            multiWindowOverlay.setVisibility(GONE);
        }
        cameraView.resumePreview();
        setBarcodeFormats(barcodeFormats);
        postInvalidate();
    }

    @SuppressWarnings("WeakerAccess")
    public ArrayList<BarcodeFormat> getAvailableBarcodeFormats() {
        final ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();

        final List<ReadingAnalyzer> temporaryReaders = createBarcodeReaders(new ArrayList<BarcodeFormat>());
        if (temporaryReaders != null) {
            for (final ReadingAnalyzer reader : temporaryReaders) {
                if (reader.isAvailable()) {
                    barcodeFormats.addAll(reader.getSupportedFormats());
                }
                reader.close();
            }
        }
        return barcodeFormats;
    }

    public int getBarcodeBorderColor() {
        return getBarcodeLayer().getBorderColor();
    }

    public float getBarcodeBorderThickness() {
        // The layer stores its thickness in pixels; it is converted to dp to match what
        // setBarcodeBorderThickness takes.
        return DensityUtils.pxToDp(getBarcodeLayer(), getBarcodeLayer().getBorderThickness());
    }

    public CaptureAnimation getBarcodeCaptureAnimation() {
        return this.barcodeCaptureAnimation;
    }

    /**
     * Reports the formats actually configured on the active readers, which are the requested
     * formats that each reader supports, not the list passed to setBarcodeFormats.
     */
    public ArrayList<BarcodeFormat> getBarcodeFormats() {
        final ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();
        if (!barcodeReaders.isEmpty()) {
            for (ReadingAnalyzer reader : barcodeReaders) {
                if (reader.isAvailable()) {
                    if (reader.getFormats() != null) {
                        barcodeFormats.addAll(reader.getFormats());
                    }
                }
            }
        }
        return barcodeFormats;
    }

    public VisualizationMode getBarcodeReadingVisualizationMode() {
        return this.barcodeVisualizationMode;
    }

    /**
     * Marks the state as read; when called from the listener during onStateChanged, this
     * suppresses the camera error dialog.
     */
    public CameraState getCameraState() {
        this.cameraStateRead = true;
        return cameraState;
    }

    public int getCounterBorderColor() {
        return getResultsLayer().getBorderColor();
    }

    public float getCounterBorderThickness() {
        return DensityUtils.pxToDp(getResultsLayer(), getResultsLayer().getBorderThickness());
    }

    /**
     * @return the number of fractional digits the meter reliably recognizes or {@link #INVALID}
     * if not constraint is set.
     */
    public int getFractionDigits() {
        return this.fractionDigits;
    }

    /**
     * Package-private switch for the camera view's info overlay; when that overlay is visible,
     * deliverCapture can show its debug dialog.
     */
    boolean isDebugInfoOverlayVisible() {
        return cameraView.isOverlayVisible();
    }

    /**
     * @return the number of integer digits the meter reliably recognizes or {@link #INVALID} if no
     * constraint is set.
     */
    public int getIntegerDigits() {
        return this.integerDigits;
    }

    /**
     * @return the {@link MeterAppearance} that will be scanned by this view.
     */
    public MeterAppearance getMeterAppearance() {
        return this.meterAppearance;
    }

    public CaptureAnimation getMeterReadingCaptureAnimation() {
        return this.meterCaptureAnimation;
    }

    public VisualizationMode getMeterReadingVisualizationMode() {
        return this.meterVisualizationMode;
    }

    /**
     * @return the number of separate counters displayed in a meter.
     */
    public int getNumberOfCounters() {
        return this.numberOfCounters;
    }

    public int getRegionOfDisinterestFillColor() {
        return roiFillPaint.getColor();
    }

    /**
     * Returns the field itself, not a copy, and null before the first update.
     */
    public final Rect getRegionOfInterest() {
        return regionOfInterest;
    }

    public int getRegionOfInterestBorderColor() {
        return roiBorderPaint.getColor();
    }

    public float getRegionOfInterestBorderThickness() {
        // The stroke width is stored in pixels and returned in dp.
        return DensityUtils.pxToDp(this, roiBorderPaint.getStrokeWidth());
    }

    public final Rect getRegionOfInterestInsets() {
        return regionOfInterestInsets;
    }

    public boolean getShowRegionOfInterest() {
        return this.showRegionOfInterest;
    }

    /**
     * @return time after which a capture is initiated in seconds.
     */
    public double getTimeout() {
        return this.timeout;
    }

    public double getTimeoutAfterLastDetection() {
        return this.timeoutAfterLastDetection;
    }

    /**
     * @return time after which a capture is initiated when the meter cannot be read in seconds.
     */
    public double getTimeoutUnreadableCounter() {
        return this.unreadableTimeout;
    }

    /**
     * Zoom is the camera view's preview scale; setZoom and the saved state use the same value.
     */
    public double getZoom() {
        return cameraView.getPreviewScale();
    }

    public boolean hasTorch() {
        return cameraView.hasTorch();
    }

    /**
     * Requests a manual capture of the currently visible counters.
     */
    @SuppressWarnings("WeakerAccess")
    public void initiateManualCapture() {
        // Only sets a flag. The capture happens during the next frame evaluation and uses the
        // best-effort regions, whatever their state.
        this.manualCapturePending = true;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isDebugOverlayVisible() {
        return cameraView.isDebugOverlayVisible();
    }

    @SuppressWarnings("unused")
    public boolean isResultsOverlayVisible() {
        return resultsOverlayVisible;
    }

    public boolean isTorchAutoMode() {
        return this.torchAutoMode;
    }

    /**
     * Also refreshes the cached flag, so onSaveInstanceState and onCameraReady then use the
     * camera's actual state.
     */
    public boolean isTorchOn() {
        return torchOn = cameraView.isTorchOn();
    }

    /**
     * Readers closed on detach are rebuilt here from the stored formats. Unlike setBarcodeFormats,
     * this also runs for an empty list, which yields the frame reader if it is available.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!barcodeReaders.isEmpty()) {
            for (ReadingAnalyzer reader : barcodeReaders) {
                reader.close();
            }
            barcodeReaders.clear();
        }
        if (barcodeFormats != null) {
            barcodeReaders = createBarcodeReaders(barcodeFormats);
        }
    }

    /**
     * Dropping the listeners stops callbacks from runnables that are still posted, because each
     * callback re-checks for null. Readers are closed, but barcodeFormats is kept for a later
     * reattach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.cameraViewListener = null;
        this.meterReadingViewListener = null;
        this.barcodeReadingListener = null;
        if (!barcodeReaders.isEmpty()) {
            for (ReadingAnalyzer reader : barcodeReaders) {
                reader.close();
            }
            barcodeReaders.clear();
        }
    }

    /**
     * Centres the multi-window placeholder in a 128 dp square. For example, at density 2 on a 1080
     * × 1920 view the square is 256 px and starts at (412, 832).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int iconSize = DensityUtils.dpToPxRounded(this, 128);
        int iconPadding = DensityUtils.dpToPxRounded(this, 128);

        int actualWidth = r - l;
        int actualHeight = b - t;

        int x = (actualWidth - iconSize) / 2;
        int y = (actualHeight - iconPadding) / 2;

        // multiWindowOverlay already exists here, because every constructor runs createViews
        // through readAttributes.
        multiWindowOverlay.layout(x, y, x + iconSize, y + iconPadding);
    }

    /**
     * Reads back the keys written by onSaveInstanceState, so the key strings must stay identical
     * in both methods. A state that is not a Bundle belongs to the superclass alone.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            // Restore the state of the super class
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;

        // Restore the state of the super class
        super.onRestoreInstanceState(bundle.getParcelable("STATE_SUPER"));

        integerDigits = bundle.getInt("STATE_INTEGER_DIGITS");
        fractionDigits = bundle.getInt("STATE_FRACTION_DIGITS");
        numberOfCounters = bundle.getInt("STATE_NUMBER_OF_COUNTERS");
        torchAutoMode = bundle.getBoolean("STATE_TORCH_AUTO_MODE");
        // The appearance is assigned directly, so the torch auto rule in setMeterAppearance does
        // not run; the saved torch flag is applied just below instead.
        meterAppearance = (MeterAppearance) bundle.getSerializable("STATE_METER_APPEARANCE");

        setTorchOn(bundle.getBoolean("STATE_TORCH"));
        cameraView.setPreviewScale(bundle.getDouble("STATE_ZOOM"));
        // Runs after the counter count is restored, so the focus mode preference matches that
        // count.
        applyCameraParams();
        // Only the flag is restored here; onCameraReady applies it to the camera once the camera
        // is ready.
        autoFocusDisabled = bundle.getBoolean("STATE_AUTOFOCUS_DISABLED", false);
        resultsOverlayVisible = bundle.getBoolean("STATE_IS_RESULTS_OVERLAY_VISIBLE");
        setDebugOverlayVisible(bundle.getBoolean("STATE_IS_DEBUG_OVERLAY_VISIBLE"));
        // A missing key gives null; setBarcodeFormats then keeps the existing readers and switches
        // the barcode overlay off.
        barcodeFormats = bundle.getParcelableArrayList("STATE_BARCODE_FORMAT");
        setBarcodeFormats(barcodeFormats);
        timeout = bundle.getDouble("STATE_TIMEOUT");
        unreadableTimeout = bundle.getDouble("STATE_TIMEOUT_UNREADABLE_COUNTER");
        timeoutAfterLastDetection = bundle.getDouble("STATE_TIMEOUT_AFTER_LAST_DETECTION");

        // Clocks are saved only while running, so a clock that had not started at save time has no
        // key and is left alone here.
        if (bundle.containsKey("STATE_CLOCK_ELAPSED_SECONDS")) {
            elapsedClock.rewindBy(bundle.getDouble("STATE_CLOCK_ELAPSED_SECONDS"));
        }
        if (bundle.containsKey("STATE_DETECTION_CLOCK_ELAPSED_SECONDS")) {
            lastDetectionClock.rewindBy(bundle.getDouble("STATE_DETECTION_CLOCK_ELAPSED_SECONDS"));
        }
        if (bundle.containsKey("STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS")) {
            unreadableClock.rewindBy(bundle.getDouble("STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS"));
        }

        // Both layers exist by now because every constructor builds them in createViews, so their
        // saved state is applied whenever present.
        if (bundle.containsKey("STATE_RESULTS_LAYER") && resultsLayer != null) {
            resultsLayer.onRestoreInstanceState(bundle.getParcelable("STATE_RESULTS_LAYER"));
        }
        if (bundle.containsKey("STATE_BARCODE_LAYER") && barcodeLayer != null) {
            barcodeLayer.onRestoreInstanceState(bundle.getParcelable("STATE_BARCODE_LAYER"));
        }
        roiBorderPaint.setColor(bundle.getInt("STATE_ROI_BORDER_COLOR"));
        roiBorderPaint.setStrokeWidth(bundle.getFloat("STATE_ROI_BORDER_THICKNESS"));
        roiFillPaint.setColor(bundle.getInt("STATE_ROI_DISINTEREST_COLOR"));
        if (bundle.containsKey("STATE_ROI_INSETS")) {
            regionOfInterestInsets = bundle.getParcelable("STATE_ROI_INSETS");
        }

        // Missing keys give null modes; setResultsOverlayVisible below then applies the overlay
        // modes again from the restored counter count and formats.
        barcodeVisualizationMode = (VisualizationMode) bundle.getSerializable("STATE_VISUALIZATION_MODE_BARCODE");
        meterVisualizationMode = (VisualizationMode) bundle.getSerializable("STATE_VISUALIZATION_MODE_METER");
        setResultsOverlayVisible(resultsOverlayVisible);
    }

    /**
     * Writes configuration, running clocks, layer state and ROI styling into a Bundle, with the
     * superclass state nested under its own key.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected Parcelable onSaveInstanceState() {
        // Save the state of the super class
        Parcelable superState;
        superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("STATE_SUPER", superState);
        bundle.putInt("STATE_INTEGER_DIGITS", integerDigits);
        bundle.putInt("STATE_FRACTION_DIGITS", fractionDigits);
        bundle.putInt("STATE_NUMBER_OF_COUNTERS", numberOfCounters);
        bundle.putSerializable("STATE_METER_APPEARANCE", meterAppearance);
        // The cached torch flag is saved, so it matches the camera only if setTorchOn or isTorchOn
        // last updated it.
        bundle.putBoolean("STATE_TORCH", torchOn);
        bundle.putBoolean("STATE_TORCH_AUTO_MODE", torchAutoMode);
        bundle.putDouble("STATE_ZOOM", cameraView.getPreviewScale());
        bundle.putBoolean("STATE_AUTOFOCUS_DISABLED", autoFocusDisabled);
        bundle.putBoolean("STATE_IS_RESULTS_OVERLAY_VISIBLE", resultsOverlayVisible);
        bundle.putBoolean("STATE_IS_DEBUG_OVERLAY_VISIBLE", debugOverlayVisible);
        bundle.putParcelableArrayList("STATE_BARCODE_FORMAT", barcodeFormats);
        bundle.putDouble("STATE_TIMEOUT", timeout);
        bundle.putDouble("STATE_TIMEOUT_UNREADABLE_COUNTER", unreadableTimeout);
        bundle.putDouble("STATE_TIMEOUT_AFTER_LAST_DETECTION", timeoutAfterLastDetection);
        if (elapsedClock.isStarted()) {
            bundle.putDouble("STATE_CLOCK_ELAPSED_SECONDS", elapsedClock.getElapsedSeconds());
        }
        if (lastDetectionClock.isStarted()) {
            bundle.putDouble("STATE_DETECTION_CLOCK_ELAPSED_SECONDS", lastDetectionClock.getElapsedSeconds());
        }
        if (unreadableClock.isStarted()) {
            bundle.putDouble("STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS", unreadableClock.getElapsedSeconds());
        }
        if (barcodeLayer != null) {
            bundle.putParcelable("STATE_BARCODE_LAYER", barcodeLayer.onSaveInstanceState());
        }
        if (resultsLayer != null) {
            bundle.putParcelable("STATE_RESULTS_LAYER", resultsLayer.onSaveInstanceState());
        }
        bundle.putInt("STATE_ROI_BORDER_COLOR", roiBorderPaint.getColor());
        bundle.putFloat("STATE_ROI_BORDER_THICKNESS", roiBorderPaint.getStrokeWidth());
        bundle.putInt("STATE_ROI_DISINTEREST_COLOR", roiFillPaint.getColor());
        if (regionOfInterestInsets != null) {
            bundle.putParcelable("STATE_ROI_INSETS", regionOfInterestInsets);
        }
        bundle.putSerializable("STATE_VISUALIZATION_MODE_BARCODE", barcodeVisualizationMode);
        bundle.putSerializable("STATE_VISUALIZATION_MODE_METER", meterVisualizationMode);
        return bundle;
    }

    /**
     * The camera view fills the new size. The region of interest is recomputed only when an
     * Activity hosts the view; otherwise it keeps its previous value until onLayoutChanged
     * recomputes it.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cameraView.layout(0, 0, w, h);
        if (!(getContext() instanceof Activity)) {
            return;
        }
        updateRegionOfInterest();
    }

    /**
     * Package-private; evaluateCapture compares this pause with the focus clock.
     */
    void setAutoFocusPause(final int autoFocusPauseSeconds) {
        this.autoFocusPauseSeconds = autoFocusPauseSeconds;
    }

    /**
     * The text of barcode labels follows the border color.
     */
    public void setBarcodeBorderColor(final int borderColor) {
        getBarcodeLayer().setBorderColor(borderColor);
        getBarcodeLayer().setTextColor(borderColor);
    }

    public void setBarcodeBorderThickness(final float borderThickness) {
        // Takes dp and stores pixels; for example, 2 dp at density 3 becomes 6 px.
        getBarcodeLayer().setBorderThickness(DensityUtils.dpToPx(getBarcodeLayer(), borderThickness));
    }

    public void setBarcodeCaptureAnimation(CaptureAnimation captureAnimation) {
        this.barcodeCaptureAnimation = captureAnimation;
    }

    /**
     * A null or empty list keeps the current readers and switches the barcode overlay off. A
     * non-empty list closes the readers and builds new ones configured with the requested formats.
     * The overlay mode also follows resultsOverlayVisible.
     */
    public void setBarcodeFormats(ArrayList<BarcodeFormat> barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
        DebugLog.log(TAG, "Setting barcode format(s) to: " + barcodeFormats);
        if (getContext() != null && barcodeFormats != null && !barcodeFormats.isEmpty()) {
            for (final ReadingAnalyzer reader : barcodeReaders) {
                reader.close();
            }
            this.barcodeReaders = createBarcodeReaders(barcodeFormats);
        }
        if (barcodeFormats == null || barcodeFormats.isEmpty() || !isResultsOverlayVisible()) {
            getBarcodeLayer().setMode(VisualizationMode.None);
        } else {
            getBarcodeLayer().setMode(barcodeVisualizationMode);
        }
    }

    public void setBarcodeReadingViewListener(final BarcodeReadingViewListener barcodeReadingListener) {
        this.barcodeReadingListener = barcodeReadingListener;
    }

    /**
     * Changes the mode at once, even with no formats set or the results overlay hidden; a later
     * setBarcodeFormats or setResultsOverlayVisible overrides it.
     */
    public void setBarcodeReadingVisualizationMode(VisualizationMode visualizationMode) {
        this.barcodeVisualizationMode = visualizationMode;
        getBarcodeLayer().setMode(visualizationMode);
    }

    public void setCameraViewListener(final CameraViewListener cameraViewListener) {
        this.cameraViewListener = cameraViewListener;
    }

    /**
     * Counter labels use the border color for their text as well.
     */
    public void setCounterBorderColor(final int counterBorderColor) {
        getResultsLayer().setBorderColor(counterBorderColor);
        getResultsLayer().setTextColor(counterBorderColor);
    }

    public void setCounterBorderThickness(final float counterBorderThickness) {
        getResultsLayer().setBorderThickness(DensityUtils.dpToPx(getResultsLayer(), counterBorderThickness));
    }

    /**
     * When set to true, additional information about the meter recognition process is overlayed
     * to camera view.
     */
    @SuppressWarnings("JavadocReference")
    public void setDebugOverlayVisible(boolean isDebugOverlayVisible) {
        // The flag is kept here so that onSaveInstanceState can store it and createViews can hand
        // it to the camera view.
        this.debugOverlayVisible = isDebugOverlayVisible;
        cameraView.setDebugOverlayVisible(isDebugOverlayVisible);
    }

    /**
     * @param fractionDigits the number of fractional digits the meter reliably recognizes or {@link
     *                       #INVALID} if not constraint is set
     */
    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    void setDebugInfoOverlayVisible(boolean visible) {
        cameraView.setOverlayVisible(visible);
    }

    /**
     * @param integerDigits the number of integer digits the meter reliably recognizes or {@link
     *                      #INVALID} if no constraint is set
     */
    public void setIntegerDigits(int integerDigits) {
        this.integerDigits = integerDigits;
    }

    /**
     * @param meterAppearance the {@link MeterAppearance} that is valid for the meter to be scanned
     *                        using this view.
     */
    public void setMeterAppearance(MeterAppearance meterAppearance) {
        // With torch auto mode on, choosing an LCD appearance turns the torch on and any other
        // appearance turns it off; with auto mode off, the torch stays as it is.
        this.meterAppearance = meterAppearance;
        if (torchAutoMode) {
            setTorchOn(isLcdAppearance(meterAppearance));
        }
    }

    public void setMeterReadingCaptureAnimation(CaptureAnimation meterReadingCaptureAnimation) {
        this.meterCaptureAnimation = meterReadingCaptureAnimation;
    }

    public void setMeterReadingViewListener(final MeterReadingViewListener meterReadingViewListener) {
        this.meterReadingViewListener = meterReadingViewListener;
    }

    public void setMeterReadingVisualizationMode(VisualizationMode visualizationMode) {
        meterVisualizationMode = visualizationMode;
        getResultsLayer().setMode(visualizationMode);
    }

    /**
     * A count of 0 hides the results overlay. AUTOMATIC, INVALID and positive counts show it when
     * results are visible. applyCameraParams then prefers continuous focus only for 0 and INVALID.
     */
    public void setNumberOfCounters(int numberOfCounters) {
        this.numberOfCounters = numberOfCounters;
        if (numberOfCounters != 0 && isResultsOverlayVisible()) {
            getResultsLayer().setMode(meterVisualizationMode);
        } else {
            getResultsLayer().setMode(VisualizationMode.None);
        }
        applyCameraParams();
    }

    /**
     * Each ROI styling setter calls postInvalidate so that dispatchDraw repaints with the new
     * paint; postInvalidate may be called from any thread.
     */
    public void setRegionOfDisinterestFillColor(final int regionOfDisinterestFillColor) {
        this.roiFillPaint.setColor(regionOfDisinterestFillColor);
        postInvalidate();
    }

    public void setRegionOfInterestBorderColor(final int regionOfInterestBorderColor) {
        this.roiBorderPaint.setColor(regionOfInterestBorderColor);
        postInvalidate();
    }

    public void setRegionOfInterestBorderThickness(final float regionOfInterestBorderThickness) {
        this.roiBorderPaint.setStrokeWidth(DensityUtils.dpToPx(this, regionOfInterestBorderThickness));
        postInvalidate();
    }

    /**
     * @deprecated Use {@link #setRegionOfInterestBorderColor(int)} instead.
     */
    @Deprecated
    public void setRegionOfInterestColor(int color) {
        setRegionOfInterestBorderColor(color);
    }

    /**
     * Accepts non-negative pixel insets whose horizontal and vertical sums fit within the view,
     * such as left 100 and right 100 on a 1080 px wide view. Before layout the size is 0, so only
     * all-zero insets pass. Otherwise it logs and returns false.
     */
    public boolean setRegionOfInterestInsets(Rect insets) {
        if (insets.left < 0 || insets.top < 0 || insets.right < 0 || insets.bottom < 0) {
            Log.e(TAG, "Insets are only allowed to be positive!");
        } else if (insets.left + insets.right <= this.getWidth() && insets.top + insets.bottom <= this.getHeight()) {
            regionOfInterestInsets = insets;
            updateRegionOfInterest();
            return true;
        } else {
            Log.e(TAG, "Insets are not allowed to be larger than the view!");
        }
        return false;
    }

    /**
     * Takes fractions of the view size, and both the horizontal and the vertical sum must stay
     * below 1. For example, 0.1 on each side of a 1080 × 1920 view gives insets of 108 and 192 px.
     * Before layout the size is 0, so every inset rounds to 0.
     */
    public boolean setRegionOfInterestRelativeInsets(RectF insets) {
        if (insets.left < 0 || insets.top < 0 || insets.right < 0 || insets.bottom < 0) {
            Log.e(TAG, "Insets are only allowed to be positive!");
        } else if (!(insets.left + insets.right >= 1) && !(insets.top + insets.bottom >= 1)) {
            regionOfInterestInsets = new Rect(Math.round(insets.left * this.getWidth()), Math.round(insets.top * this.getHeight()), Math.round(insets.right * this.getWidth()), Math.round(insets.bottom * this.getHeight()));
            updateRegionOfInterest();
            return true;
        } else {
            Log.e(TAG, "Insets are not allowed to be larger than the view!");
        }
        return false;
    }

    /**
     * Hiding sets both overlays to None. Showing applies the counter count and the formats again,
     * so each overlay gets back the mode those values select.
     */
    @SuppressWarnings("unused")
    public void setResultsOverlayVisible(boolean resultsOverlayVisible) {
        this.resultsOverlayVisible = resultsOverlayVisible;

        if (!resultsOverlayVisible) {
            getBarcodeLayer().setMode(VisualizationMode.None);
            getResultsLayer().setMode(VisualizationMode.None);
        } else {
            // Reapplying the current counter count and requested formats restores the overlay
            // modes that were set to None on hide.
            setNumberOfCounters(getNumberOfCounters());
            setBarcodeFormats(barcodeFormats);
        }
    }

    /**
     * When set to true, additional information about the meter recognition process is overlayed
     * to camera view.
     */
    @SuppressWarnings("JavadocReference")
    public void setShowDebugInfos(boolean showDebugInfos) {
        // Unlike setDebugOverlayVisible, this leaves debugOverlayVisible untouched, so the setting
        // is not saved with the instance state.
        cameraView.setDebugOverlayVisible(showDebugInfos);
    }

    public void setShowRegionOfInterest(boolean showRegionOfInterest) {
        this.showRegionOfInterest = showRegionOfInterest;
    }

    public void setTimeout(double timeout) {
        this.timeout = timeout;
    }

    public void setTimeoutAfterLastDetection(double timeoutAfterLastDetection) {
        this.timeoutAfterLastDetection = timeoutAfterLastDetection;
    }

    public void setTimeoutUnreadableCounter(double timeoutUnreadableCounter) {
        this.unreadableTimeout = timeoutUnreadableCounter;
    }

    /**
     * Switching auto mode on applies the LCD rule immediately; switching it off leaves the torch
     * as it is.
     */
    public void setTorchAutoMode(boolean isAuto) {
        this.torchAutoMode = isAuto;
        if (isAuto) {
            setTorchOn(isLcdAppearance(meterAppearance));
        }
    }

    /**
     * The field is set even when the camera refuses; the return value tells whether the camera
     * accepted the change.
     */
    public boolean setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
        return cameraView.setTorchEnabled(torchOn);
    }

    public void setZoom(final double zoom) {
        cameraView.setPreviewScale(zoom);
    }

    /**
     * Splits the scaled preview around the ROI into a full-width top band, left and right bands at
     * ROI height, and a full-width bottom band. For a 720 × 1280 preview and ROI (40, 60, 680,
     * 1220) this gives top (0,0,720,60), left (0,60,40,1220), right (680,60,720,1220) and bottom
     * (0,1220,720,1280).
     */
    private void updateRegionRects() {
        if (regionOfInterest != null) {
            Point videoSize = cameraView.getScaledSize();
            roiTopRect = new Rect(0, 0, videoSize.x, regionOfInterest.top);
            roiLeftRect = new Rect(0, regionOfInterest.top, regionOfInterest.left, regionOfInterest.bottom);
            roiRightRect = new Rect(regionOfInterest.right, regionOfInterest.top, videoSize.x, regionOfInterest.bottom);
            roiBottomRect = new Rect(0, regionOfInterest.bottom, videoSize.x, videoSize.y);
        }
    }

    /**
     * Cancels running tasks and clears the flag, so the next started frame launches a fresh batch.
     */
    private void cancelBarcodeTasks() {
        if (!barcodeTasks.isEmpty()) {
            for (ReadingTask task : barcodeTasks) {
                task.cancel(true);
            }
            barcodeTasks.clear();
        }
        barcodeTaskRunning = false;
    }

    /**
     * Only cancels the native reading; the thread object stays in place for a later restart.
     */
    private void stopReader() {
        if (meterReaderThread != null) {
            meterReaderThread.cancelReading();
        }
    }

    /**
     * Builds a 5 × 5 ARGB bitmap from a fixed pixel table; tileNoisePattern repeats it across
     * capture images.
     */
    private void createNoisePattern() {
        final int[] pattern = {
                0x00000000, 0xFF000000, 0xFF000000, 0xFF000000, 0x00000000,
                0xFF000000, 0xFFA3CC00, 0xFFA3CC00, 0xFFA3CC00, 0xFF000000,
                0xFF000000, 0xFFA3CC00, 0xFF000000, 0xFFA3CC00, 0xFF000000,
                0xFF000000, 0xFFA3CC00, 0xFFA3CC00, 0xFFA3CC00, 0xFF000000,
                0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0x00000000,
        };
        noisePattern = Bitmap.createBitmap(pattern, 5, 5, Bitmap.Config.ARGB_8888);
    }

    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * The request is cleared before delivery, so an initiateManualCapture call made by the
     * listener starts a new request.
     */
    private void captureOnManualRequest() {
        this.manualCapturePending = false;
        deliverCapture(toResults(visibleRegions), Metadata.CaptureType.MANUAL);
    }

    /**
     * Stacks the children in drawing order: camera preview, results layer, barcode layer, then the
     * multi-window placeholder on top. Both layers map regions through the camera view, and the
     * camera reports to cameraEventHandler.
     */
    private void createViews() {
        DebugLog.log(TAG, "onCreateView()");

        addView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraView.setDebugOverlayVisible(debugOverlayVisible);
        cameraView.setPreviewListener(cameraEventHandler);

        getResultsLayer().setMapper(cameraView);
        addView(getResultsLayer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getBarcodeLayer().setMapper(cameraView);
        addView(getBarcodeLayer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Builds the text for the camera view's debug overlay on each request, from the latest
        // statistics and configuration. Before the first sample msPerFrame is 0, so the per-thread
        // rate limit prints as Infinity.
        cameraView.setOverlayProvider(new DebugInfoProvider() {
            @Override
            public String getDebugInfo(CameraPreviewView sender) {
                // append status text
                String overlayText = "";
                overlayText += String.format(Locale.US, "v%s (%d)%n%.1f fps (actual)%nThreads: %d%n%.1f fps (limit/Thread)%n%.1f ms/frame", "3.5.3", 4467, fpsActual, threadCount, 1000 / msPerFrame, msPerFrame);
                overlayText += String.format(Locale.US, "%nZoom: %.1f", sender.getPreviewScale());
                overlayText += String.format("%n%s x %s.%s%n%s", formatCounterValue(getNumberOfCounters()), formatCounterValue(getIntegerDigits()), formatCounterValue(getFractionDigits()), MeterReadingView.this.getMeterAppearance().getStringValue());
                overlayText += String.format("%nRcgnzd: %s", recognizedAppearance.getStringValue());
                overlayText += String.format("%nHint: %s", hintText);
                overlayText += String.format("%nFocus mode: %s", autoFocusDisabled ? "disabled" : sender.getFocusMode());

                return overlayText;
            }
        });

        // The placeholder is two light grey bars as wide as multiWindowOverlayHeight (48 dp) with
        // a transparent 32 dp gap between them, which together fill the 128 dp square exactly (48
        // + 32 + 48).
        int multiWindowOverlayWidth = DensityUtils.dpToPxRounded(this, 32);
        int multiWindowOverlayHeight = DensityUtils.dpToPxRounded(this, 48);
        int iconSize = DensityUtils.dpToPxRounded(this, 128);
        multiWindowOverlay = new LinearLayout(getContext());
        View rect1 = new View(getContext());
        rect1.setBackgroundColor(Color.argb(204, 221, 221, 221));
        rect1.setMinimumWidth(multiWindowOverlayHeight);
        rect1.setMinimumHeight(iconSize);
        multiWindowOverlay.addView(rect1, new LinearLayout.LayoutParams(multiWindowOverlayHeight, iconSize));
        View spacer = new View(getContext());
        spacer.setBackgroundColor(Color.argb(0, 0, 0, 0));
        spacer.setMinimumWidth(multiWindowOverlayWidth);
        spacer.setMinimumHeight(iconSize);
        multiWindowOverlay.addView(spacer, new LinearLayout.LayoutParams(multiWindowOverlayWidth, iconSize));
        View rect2 = new View(getContext());
        rect2.setBackgroundColor(Color.argb(204, 221, 221, 221));
        rect2.setMinimumWidth(multiWindowOverlayHeight);
        rect2.setMinimumHeight(iconSize);
        multiWindowOverlay.addView(rect2, new LinearLayout.LayoutParams(multiWindowOverlayHeight, iconSize));
        // Starts visible; enableView hides it and disableView shows it again in multi-window mode.
        addView(multiWindowOverlay, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
    }

    /**
     * Maps the inset view corners into preview coordinates and intersects them with the full
     * scaled preview. When they do not overlap, intersect returns false and leaves the rectangle
     * unchanged, so the whole preview becomes the ROI.
     */
    private void updateRegionOfInterest() {
        Point videoSize = cameraView.getScaledSize();
        regionOfInterest = new Rect(0, 0, videoSize.x, videoSize.y);

        Point regionOfInterestTopLeft = cameraView.toPreviewPoint(new Point(regionOfInterestInsets.left, regionOfInterestInsets.top));
        Point regionOfInterestBottomRight = cameraView.toPreviewPoint(new Point(this.getWidth() - regionOfInterestInsets.right, this.getHeight() - regionOfInterestInsets.bottom));
        Rect regionOfInterestInVideoCoordinates = new Rect(
                regionOfInterestTopLeft.x, regionOfInterestTopLeft.y, regionOfInterestBottomRight.x, regionOfInterestBottomRight.y);

        if (!regionOfInterest.intersect(regionOfInterestInVideoCoordinates)) {
            Log.w(TAG, "Video rect " + regionOfInterest + " and viewRectInVideoCoordinates " + regionOfInterestInVideoCoordinates + " did not intersect. Using full video size for ROI.");
        }

        updateRegionRects();
        this.postInvalidate();
    }

    void applyCameraParams() {
        // The flag passed to setContinuousFocusPreferred is true only when the counter count is 0
        // or INVALID, that is, when no meters are to be read.
        cameraView.setContinuousFocusPreferred(this.getNumberOfCounters() == 0 || this.getNumberOfCounters() == MeterReadingView.INVALID);
        cameraView.applyFocusMode();
    }

    /**
     * Examples: -999 gives Auto, -1000 gives Invalid, and 2 gives 2.
     */
    private static String formatCounterValue(int value) {
        if (value == MeterReadingView.AUTOMATIC) {
            return "Auto";
        }

        if (value == MeterReadingView.INVALID) {
            return "Invalid";
        }

        return String.valueOf(value);
    }

    /**
     * Runs once for each collected native result while started, and decides which captures fire.
     * An OCR capture fires when the reading meets the expected count. Timeout captures fire when
     * counters stay partly unreadable too long, when nothing has been seen for
     * timeoutAfterLastDetection, or when the overall timeout passes. A pending manual request is
     * served last. A partial detection also restarts lastDetectionClock and may request focus.
     */
    private void evaluateCapture(final int numberOfCounters) {
        // While a debug dialog is open no capture is evaluated, so nothing is delivered behind it.
        if (captureDialog != null) {
            return;
        }

        // An attempt to read one or more meters has been made.
        boolean partialSuccess = false;
        // partialSuccess becomes true if any best-effort region has a non-zero width or height; an
        // empty list leaves it false.
        for (ContentRegion region : visibleRegions) {
            if (region.width != 0 || region.height != 0) {
                partialSuccess = true;
            }
        }

        // The expected number of counters has been read or,
        // in combined mode, an LCD-EDL21 display has been recognized with readings.
        boolean success = ((numberOfCounters == MeterReadingView.AUTOMATIC && !lastReadingRegions.isEmpty()))
                || ((numberOfCounters > 0 && lastReadingRegions.size() == numberOfCounters))
                || (meterAppearance == MeterAppearance.MECHANICAL_BLACK_OR_LCD_EDL21 && recognizedAppearance == MeterAppearance.LCD_EDL21 && numberOfCounters == 2 && lastReadingRegions.size() > 0);

        // With the unreadable timeout off, its clock is kept stopped.
        if (unreadableTimeout <= 0) {
            unreadableClock.reset();
        }

        // A firstDetectionTime of 0 means nothing has been seen yet. The first partial detection
        // stores the elapsed time, which deliverCapture subtracts to report time since first
        // detection. The value is never reset, so onFirstDetection fires once per view.
        if (partialSuccess && firstDetectionTime == 0) {
            firstDetectionTime = getElapsedSeconds();
            if (meterReadingViewListener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (meterReadingViewListener != null) {
                            meterReadingViewListener.onFirstDetection(MeterReadingView.this);
                        }
                    }
                }, false);
            }
        }

        // Success example: with 2 counters expected, two confirmed regions succeed, while one
        // region falls through to the else branch. A result list whose first entry reports
        // NO_METER_FOUND is treated as an internal error.
        if (success) {
            unreadableClock.reset(); // will be started in next cycle
            final List<MeterReadingResult> readingResults;
            readingResults = toResults(lastReadingRegions);
            if (readingResults.get(0).status() == MeterReadingResult.Status.NO_METER_FOUND) {
                Log.e(TAG, "Warning: Illegal reading results. Not performing OCR-capture!");
                throw new AssertionError();
            }
            deliverCapture(readingResults, Metadata.CaptureType.OCR);
        } else {
            if (partialSuccess) {
                // Example with 5 s: the first partial frame starts the clock. If the previous
                // detection was 5 s or more ago, the clock restarts instead of firing. Otherwise,
                // once the clock reaches 5 s a capture is delivered and the clock restarts, so
                // another capture follows 5 s later if nothing changes. lastDetectionClock still
                // holds the previous detection here, because it is restarted only at the end of
                // the method.
                if (unreadableTimeout > 0) {
                    if (!unreadableClock.isStarted()) {
                        unreadableClock.markStart();
                    } else if (lastDetectionClock.getElapsedSeconds() >= unreadableTimeout) {
                        unreadableClock.markStart();
                    } else if (unreadableClock.getElapsedSeconds() >= unreadableTimeout) {
                        final List<MeterReadingResult> results;
                        results = toResults(visibleRegions);
                        if (results.get(0).status() == MeterReadingResult.Status.NO_METER_FOUND) {
                            Log.e(TAG, "Warning: Illegal reading results. Not performing timeout-capture!");
                            throw new AssertionError();
                        }
                        deliverCapture(results, Metadata.CaptureType.TIMEOUT_UNREADABLE_COUNTER);
                        unreadableClock.markStart();
                    }
                } else {
                    unreadableClock.reset();
                }
            } else {
                // Nothing is visible: with this timeout on, a capture fires once
                // lastDetectionClock has run for at least that long.
                if (timeoutAfterLastDetection > 0 && lastDetectionClock.getElapsedSeconds() >= timeoutAfterLastDetection) {
                    deliverCapture(toResults(visibleRegions), Metadata.CaptureType.TIMEOUT_AFTER_LAST_DETECTION);
                }
            }
        }
        // The overall timeout is measured from the first onStarted and is checked on every call,
        // independently of the branches above.
        if (timeout > 0 && getElapsedSeconds() >= timeout) {
            deliverCapture(toResults(visibleRegions), Metadata.CaptureType.TIMEOUT);
        }
        if (manualCapturePending) {
            captureOnManualRequest();
        }

        if (partialSuccess) {
            // Restarted after all the checks above, so during the next call it measures the gap
            // since this frame.
            lastDetectionClock.markStart();

            // Request focus
            if (!autoFocusDisabled && (meterAppearance == MeterAppearance.MECHANICAL_BLACK || meterAppearance == MeterAppearance.MECHANICAL_WHITE) && cameraView.isAutoFocusEnabled() && !cameraView.isAutoFocusing() && (!autoFocusClock.isStarted() || autoFocusClock.getElapsedSeconds() > autoFocusPauseSeconds)) {
                // Reached only for the two mechanical appearances, with autofocus on and idle, and
                // when no focus was accepted within the last autoFocusPauseSeconds. Meter and
                // barcode regions together form the focus targets.
                final List<RectF> focusRegions = new ArrayList<>();
                final ArrayList<ContentRegion> allRegions = new ArrayList<>();
                if (contentRegions != null) {
                    allRegions.addAll(contentRegions);
                }
                if (barcodeRegions != null) {
                    allRegions.addAll(barcodeRegions);
                }
                // Each region becomes a rectangle centred on (x, y) that extends width and height
                // to each side; x 100 with width 20 spans 80 to 120.
                for (ContentRegion region : allRegions) {
                    focusRegions.add(new RectF(region.x - region.width, region.y - region.height, region.x + region.width, region.y + region.height));
                }
                // The pause clock starts only when the camera accepts the focus request.
                if (cameraView.focusOnRegions(focusRegions)) {
                    autoFocusClock.markStart();
                }
            }
        }
    }

    /**
     * A null list gives an empty result list. The returned ArrayList can be changed, which
     * deliverCapture needs for padding.
     */
    private List<MeterReadingResult> toResults(List<ContentRegion> regions) {
        final List<MeterReadingResult> list = new ArrayList<>();
        if (regions == null) {
            return list;
        }
        for (final ContentRegion region : regions) {
            list.add(new MeterReadingResult(region));
        }
        return list;
    }

    /**
     * The shared last step of every constructor, whatever its name suggests. It builds the child
     * views and the pattern, creates the paints and the native reader, then applies XML attributes
     * if any are given. Attributes go through the setters, so their side effects on torch, overlay
     * modes and readers happen too.
     */
    private void readAttributes(final AttributeSet attrs) {
        createViews();
        createNoisePattern();

        roiBorderPaint = new Paint();
        roiBorderPaint.setAntiAlias(true);
        roiBorderPaint.setDither(true);
        roiBorderPaint.setColor(0xffa3cc00);
        roiBorderPaint.setStrokeWidth(DensityUtils.dpToPx(this, 3));
        roiBorderPaint.setStyle(Paint.Style.STROKE);

        roiFillPaint = new Paint();
        roiFillPaint.setAntiAlias(true);
        roiFillPaint.setDither(true);
        roiFillPaint.setStrokeWidth(0);
        roiFillPaint.setStyle(Paint.Style.FILL);
        roiFillPaint.setColor(0x80C1DD4E);

        // One core is left free above two cores: 8 cores give 7 threads, 2 cores give 2 and 1 core
        // gives 1.
        final int cores = Runtime.getRuntime().availableProcessors();
        threadCount = cores <= 2 ? cores : cores - 1;

        // create native processor
        if (nativeLibraryLoaded) {
            this.meterReaderThread = new MeterReaderMultiThread(threadCount);
        }

        // The torch starts off, unless the appearance attribute below turns it on through torch
        // auto mode; onCameraReady applies the flag to the camera.
        torchOn = false;

        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.MeterReadingView,
                    0, 0);

            try {
                // The torch mode is read before the appearance, so that setMeterAppearance applies
                // the right torch rule.
                this.torchAutoMode = a.getBoolean(R.styleable.MeterReadingView_torchAutoMode, true);
                this.integerDigits = a.getInt(R.styleable.MeterReadingView_integerDigits, INVALID);
                this.fractionDigits = a.getInt(R.styleable.MeterReadingView_fractionDigits, INVALID);
                this.numberOfCounters = a.getInt(R.styleable.MeterReadingView_numberOfCounters, INVALID);
                // Attribute values 1 to 7 select appearances, while 0 and unknown values select
                // INVALID; since the default is 0, a missing attribute also gives INVALID.
                switch (a.getInt(R.styleable.MeterReadingView_meterAppearance, 0)) {
                    case 1:
                        setMeterAppearance(MeterAppearance.MECHANICAL_BLACK);
                        break;
                    case 2:
                        setMeterAppearance(MeterAppearance.MECHANICAL_WHITE);
                        break;
                    case 3:
                        setMeterAppearance(MeterAppearance.LCD);
                        break;
                    case 4:
                        setMeterAppearance(MeterAppearance.LCD_EDL21);
                        break;
                    case 5:
                        setMeterAppearance(MeterAppearance.MECHANICAL_BLACK_OR_LCD_EDL21);
                        break;
                    case 6:
                        setMeterAppearance(MeterAppearance.AUTO_DE_WATER_HOME);
                        break;
                    case 7:
                        setMeterAppearance(MeterAppearance.AUTO_DE_GAS_HOME);
                        break;
                    case 0:
                        setMeterAppearance(MeterAppearance.INVALID);
                        break;
                    default:
                        Log.e(TAG, "meterAppearance attribute has invalid value: " + a.getInt(R.styleable.MeterReadingView_meterAppearance, 0));
                        setMeterAppearance(MeterAppearance.INVALID);
                        break;
                }
                // Applies the focus preference again now that the counter count from the
                // attributes is known.
                applyCameraParams();
                cameraView.setPreviewScale(a.getFloat(R.styleable.MeterReadingView_zoom, (float) cameraView.getPreviewScale()));
                this.setResultsOverlayVisible(a.getBoolean(R.styleable.MeterReadingView_resultsOverlayVisible, this.resultsOverlayVisible));
                this.setDebugOverlayVisible(a.getBoolean(R.styleable.MeterReadingView_debugOverlayVisible, this.debugOverlayVisible));

                // Format names are converted one by one. setBarcodeFormats is called even for an
                // empty list, so the barcode overlay mode is always set.
                final ArrayList<BarcodeFormat> barcodeFormatList = new ArrayList<>();
                final CharSequence[] barcodeFormatName = a.getTextArray(R.styleable.MeterReadingView_barcodeFormats);
                if (barcodeFormatName != null) {
                    for (final CharSequence format : barcodeFormatName) {
                        barcodeFormatList.add(BarcodeFormat.barcodeFormatFromString(format.toString()));
                    }
                }
                setBarcodeFormats(barcodeFormatList);
                this.timeout = a.getFloat(R.styleable.MeterReadingView_timeout, (float) this.timeout);
                this.unreadableTimeout = a.getFloat(R.styleable.MeterReadingView_timeoutUnreadableCounter, (float) this.unreadableTimeout);
                this.timeoutAfterLastDetection = a.getFloat(R.styleable.MeterReadingView_timeoutAfterLastDetection, (float) this.timeoutAfterLastDetection);
                // Each style attribute defaults to the current value, so an absent attribute
                // leaves the layer's built-in color or thickness in place. Dimensions come in
                // pixels and the thickness setters take dp.
                this.setCounterBorderColor(a.getColor(R.styleable.MeterReadingView_counterBorderColor, this.getCounterBorderColor()));
                this.setCounterBorderThickness(DensityUtils.pxToDp(this, a.getDimension(R.styleable.MeterReadingView_counterBorderThickness, getResultsLayer().getBorderThickness())));
                // A value of 1 or a missing attribute gives FLASH, 0 gives NONE, and anything else
                // logs and falls back to FLASH.
                switch (a.getInt(R.styleable.MeterReadingView_meterReadingCaptureAnimation, 1)) {
                    case 1:
                        this.meterCaptureAnimation = CaptureAnimation.FLASH;
                        break;
                    case 0:
                        this.meterCaptureAnimation = CaptureAnimation.NONE;
                        break;
                    default:
                        Log.e(TAG, "meterReadingCaptureAnimation attribute has invalid value: " + a.getInt(R.styleable.MeterReadingView_meterReadingCaptureAnimation, 1));
                        this.meterCaptureAnimation = CaptureAnimation.FLASH;
                        break;
                }
                this.setBarcodeBorderColor(a.getColor(R.styleable.MeterReadingView_barcodeBorderColor, this.getBarcodeBorderColor()));
                this.setBarcodeBorderThickness(DensityUtils.pxToDp(this, a.getDimension(R.styleable.MeterReadingView_barcodeBorderThickness, getBarcodeLayer().getBorderThickness())));
                // The barcode animation defaults to NONE instead: 0 or a missing attribute gives
                // NONE, and 1 gives FLASH.
                switch (a.getInt(R.styleable.MeterReadingView_barcodeCaptureAnimation, 0)) {
                    case 1:
                        this.barcodeCaptureAnimation = CaptureAnimation.FLASH;
                        break;
                    case 0:
                        this.barcodeCaptureAnimation = CaptureAnimation.NONE;
                        break;
                    default:
                        Log.e(TAG, "barcodeCaptureAnimation attribute has invalid value: " + a.getInt(R.styleable.MeterReadingView_barcodeCaptureAnimation, 0));
                        this.barcodeCaptureAnimation = CaptureAnimation.NONE;
                        break;
                }
                // The default is the current stroke width in pixels, converted to dp because the
                // setter converts it back.
                this.setRegionOfInterestBorderThickness(DensityUtils.pxToDp(this, a.getDimension(R.styleable.MeterReadingView_regionOfInterestBorderThickness, roiBorderPaint.getStrokeWidth())));
                this.setRegionOfInterestBorderColor(a.getColor(R.styleable.MeterReadingView_regionOfInterestBorderColor, this.getRegionOfInterestBorderColor()));
                this.setRegionOfDisinterestFillColor(a.getColor(R.styleable.MeterReadingView_regionOfDisinterestFillColor, this.getRegionOfDisinterestFillColor()));
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Builds up to two readers. The frame reader is added when it is available and the request is
     * empty or shares a format with its supported set. The ZBar analyzer is added whenever it is
     * available. For example, a request for a format that only ZBar supports leaves out the frame
     * reader.
     */
    private List<ReadingAnalyzer> createBarcodeReaders(final List<BarcodeFormat> barcodeFormats) {
        final List<ReadingAnalyzer> barcodeReaders = new ArrayList<>();
        final HashSet<BarcodeFormat> supportedFormats = new HashSet<>(barcodeFormats);
        supportedFormats.retainAll(FrameBarcodeReader.copySupportedFormats());

        if (barcodeFormats.isEmpty() || !supportedFormats.isEmpty()) {
            final ReadingAnalyzer barcodeReader = new FrameBarcodeReader();
            if (barcodeReader.isAvailable()) {
                configureReader(barcodeFormats, barcodeReader);
                barcodeReaders.add(barcodeReader);
            }
        }

        final ReadingAnalyzer zBarReader = new ZBarAnalyzer();
        if (zBarReader.isAvailable()) {
            configureReader(barcodeFormats, zBarReader);
            barcodeReaders.add(zBarReader);
        }
        return barcodeReaders;
    }

    /**
     * Each reader gets the intersection of the requested formats and its own supported formats; an
     * empty request gives it an empty list.
     */
    private void configureReader(final List<BarcodeFormat> barcodeFormats, final ReadingAnalyzer reader) {
        final Set<BarcodeFormat> supportedFormats = new HashSet<>(barcodeFormats);
        supportedFormats.retainAll(reader.getSupportedFormats());
        reader.setFormats(new ArrayList<>(supportedFormats));
    }

    /**
     * Wraps the results with metadata and hands them to the meter listener on the main thread,
     * after starting the capture animation. With a positive counter count, missing results are
     * padded with empty readings: 3 expected and 1 read adds 2. With AUTOMATIC or INVALID nothing
     * is padded, and surplus results are never trimmed.
     */
    private void deliverCapture(final List<MeterReadingResult> results, final Metadata.CaptureType captureType) {
        final int numberOfReadings = (numberOfCounters > 0) ? numberOfCounters : 0;
        animateCapture(meterCaptureAnimation);
        // If the number of results is less than the expected number, fill up with "empty" readings.
        if (results.size() != numberOfReadings) {
            for (int i = results.size(); i < numberOfReadings; i++) {
                final ContentRegion emptyRegion = new ContentRegion();
                emptyRegion.status = "";
                results.add(new MeterReadingResult(emptyRegion));
            }
        }
        // The time since first detection is the elapsed time minus firstDetectionTime; if nothing
        // was ever detected, that is the full elapsed time.
        final Metadata metadata = new Metadata(
                recognizedAppearance,
                isTorchOn(),
                cameraView.getPreviewScale(),
                contentRegions,
                getElapsedSeconds(),
                getElapsedSeconds() - firstDetectionTime,
                getProcessedPixelBufferCount(),
                captureType,
                lastRegionOfInterest
        );

        // When the info overlay is visible and the screen is being touched, a debug dialog is
        // shown instead of an immediate callback, and the listener gets the capture only after OK
        // is pressed.
        boolean showDialog = (captureDialog == null && cameraView.isOverlayVisible() && cameraView.isTouchDown());

        if (showDialog) {
            List<String> lines = new ArrayList<>();
            lines.add(String.format("Recognized appearance: %s", metadata.recognizedMeterAppearance.getStringValue()));
            lines.add("Results:");
            for (MeterReadingResult reading : results) {
                lines.add(String.format(Locale.US, "%d, '%s' ('%s')", reading.status().getValue(), reading.cleanReadingString(), reading.rawReadingString()));
            }
            final String message = TextUtils.join("\n", lines);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The field is assigned on the main thread; until then evaluateCapture does
                    // not see the dialog.
                    captureDialog = new CaptureDialog(getContext());
                    captureDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    captureDialog.setTitle(String.format("Capture of Type '%s'", metadata.captureType.toString()));
                    captureDialog.setMessage(message);
                    captureDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (meterReadingViewListener != null) {
                                        // The bitmap passes through tileNoisePattern just before
                                        // the call.
                                        meterReadingViewListener.onScanReadings(MeterReadingView.this, results, tileNoisePattern(lastBitmap), metadata);
                                    }
                                }
                            }, false);
                        }
                    });
                    captureDialog.show();
                }
            }, false);
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (meterReadingViewListener != null) {
                        meterReadingViewListener.onScanReadings(MeterReadingView.this, results, tileNoisePattern(lastBitmap), metadata);
                    } else {
                        Log.w(TAG, "Listener is null, not invoking onScanReadings callback");
                    }
                }
            }, false);
        }
    }

    /**
     * Runs the runnable inline when already on the main thread and async is false; otherwise it
     * posts to the main looper, so the runnable runs after the current main-thread work.
     */
    private void runOnMainThread(Runnable runnable, boolean async) {
        if (!isMainThread() || async) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * When CameraPreviewView.isExpired reports true, stamps the pattern in a staggered grid;
     * otherwise the bitmap is returned untouched. Immutable bitmaps are copied first, and if the
     * copy fails or memory runs out, the bitmap is returned as it stands.
     */
    private Bitmap tileNoisePattern(Bitmap sourceBitmap) {
        if (CameraPreviewView.isExpired()) {
            try {
                if (!sourceBitmap.isMutable()) {
                    final Bitmap mutableBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                    if (mutableBitmap == null) {
                        return sourceBitmap;
                    }
                    sourceBitmap = mutableBitmap;
                }
                final int height = sourceBitmap.getHeight();
                final int width = sourceBitmap.getWidth();
                final int patternHeight = noisePattern.getHeight();
                final int patternWidth = noisePattern.getWidth();
                final Canvas c = new Canvas(sourceBitmap);
                final int xBorder = 2;
                int xOffset = xBorder;
                final int yBorder = 2;
                // Tiles repeat every pattern size plus 3 px and stop before the edges. With the 5
                // px pattern the step is 8, so a 20 px wide bitmap gets tiles at x 2 and 10 in the
                // first row.
                for (int y = yBorder; y < height - patternHeight; y += patternHeight + 3) {
                    for (int x = xOffset; x < width - patternWidth; x += patternWidth + 3) {
                        c.drawBitmap(noisePattern, x, y, null);
                    }
                    // Each row shifts by half a step: an offset of 2 becomes (2 + 4) % 8 = 6 and
                    // then 2 again, so the second row gets tiles at x 6 and 14.
                    xOffset = (xOffset + ((patternWidth + 3) / 2)) % (patternWidth + 3);
                }
            } catch (OutOfMemoryError ex) {
                // not enough memory for the copy; return the bitmap as it is
            }
        }
        return sourceBitmap;
    }

    private void initialize() {
    }

    public enum CaptureAnimation {
        NONE,
        FLASH
    }

    /**
     * Receives preview lifecycle, frame, layout and tap callbacks from the camera view, and
     * completion callbacks from barcode tasks, and drives all processing of the enclosing view.
     */
    private class CameraEventHandler implements ReadingTask.ReadingListener, CameraViewCallback {
        /**
         * Calls the listener's onCameraViewCameraError on every state change. It then shows a
         * blocking dialog whose OK button finishes the hosting Activity, unless the listener
         * called getCameraState in the meantime.
         */
        @Override
        public void onStateChanged(final CameraPreviewView sender, final CameraState cameraState) {
            setCameraState(cameraState);
            if (cameraViewListener != null) {
                cameraViewListener.onCameraViewCameraError(MeterReadingView.this);
            }
            if (!cameraStateRead) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MeterReadingView.this.getContext()).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Could not access device camera. It appears that your device does not have a camera or it is locked.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (MeterReadingView.this.getContext() instanceof Activity) {
                            ((Activity) MeterReadingView.this.getContext()).finish();
                        }
                    }
                });
                alertDialog.show();
            }
        }

        /**
         * Applies the cached torch and autofocus settings, which may have been set before the
         * camera existed or restored from saved state.
         */
        @Override
        public void onCameraReady(final CameraPreviewView cameraView) {
            DebugLog.log(TAG, "onCameraViewCameraReady(CameraView)");
            setTorchOn(torchOn);
            if (autoFocusDisabled) {
                disableAutoFocus();
            } else {
                enableAutoFocus();
            }

            // Posted even when already on the main thread, so the listener runs after this
            // callback returns.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (cameraViewListener != null) {
                        cameraViewListener.onCameraViewCameraReady(MeterReadingView.this);
                    }
                }
            }, true);
        }

        /**
         * started stays false without the native library, so frames are then only shown and manual
         * captures served. The runtime sample is cleared for the new session, and the elapsed
         * clock starts only the first time.
         */
        @Override
        public void onStarted(final CameraPreviewView sender) {
            DebugLog.log(TAG, "onStart(CameraView)");
            started = nativeLibraryLoaded;
            msPerFrame = 0;
            if (!elapsedClock.isStarted()) {
                elapsedClock.markStart();
            }
        }

        /**
         * Stops barcode work and cancels the native reading; the elapsed clock keeps running.
         */
        @Override
        public void onStopped(final CameraPreviewView sender) {
            started = false;
            cancelBarcodeTasks();
            stopReader();
        }

        /**
         * Per-frame pipeline. It first collects the result of an earlier detect call if one is
         * ready, then updates statistics, bitmap, hint and overlay and evaluates captures. While
         * started, it then launches barcode tasks and submits this frame for detection, so results
         * lag behind the frame they came from.
         */
        @Override
        public void onFrame(final CameraPreviewView sender, final YuvFrame yuvFrame) {
            // Without the native reader no meter detection happens. A manual request is still
            // served with a bitmap of this frame; the best-effort regions are then null, so the
            // result list starts empty and deliverCapture pads it.
            if (meterReaderThread == null) {
                if (!archCheckPerformed) {
                    sender.setStatusText("Meter reading is not possible.\n\nNative library could not be loaded!\nMaybe the processor architecture of your device is not supported:\nPlease make sure to check\nisArchitectureSupported() method!");
                }
                if (manualCapturePending) {
                    lastBitmap = yuvFrame.toBitmap();
                    captureOnManualRequest();
                }
            } else {
                // A changed ROI cancels the reading in progress and records the new region.
                if (!regionOfInterest.equals(lastRegionOfInterest)) {
                    meterReaderThread.cancelReading();
                    lastRegionOfInterest = regionOfInterest;
                }

                // An appearance the reader rejects ends processing of this frame; the
                // configuration is shown as status text unless no counters are wanted.
                if (!meterReaderThread.setMeterAppearance(meterAppearance.getStringValue())) {
                    if (numberOfCounters != 0) {
                        sender.setStatusText(String.format(Locale.US, "Invalid Meter Configuration:%n%s × %s.%s %s", formatCounterValue(numberOfCounters), formatCounterValue(integerDigits), formatCounterValue(fractionDigits), MeterReadingView.this.getMeterAppearance().getStringValue()));
                    } else {
                        sender.setStatusText("");
                    }
                } else {
                    String statusMessage = null;
                    // This branch runs once for each finished result, not once per frame, so the
                    // statistics below count results.
                    if (meterReaderThread.checkAndGetResult(integerDigits, fractionDigits, numberOfCounters)) {

                        processedBufferCount++;

                        // Example: 130 results now and 70 at the last sample, taken at 10.0 s,
                        // with 12.5 s elapsed, give 2.5 s > 2, so fpsActual is 60 / 2.5 = 24.
                        double secondsSinceLastSample = getElapsedSeconds() - lastSampleTime;
                        if (secondsSinceLastSample > 2.0) {
                            // store new sample rates as soon as more than 2 seconds have passed since last sample rate collection.
                            fpsActual = (processedBufferCount - framesAtLastSample) / (getElapsedSeconds() - lastSampleTime);
                            lastSampleTime = getElapsedSeconds();
                            framesAtLastSample = processedBufferCount;
                            msPerFrame = meterReaderThread.getRuntime();
                        }
                        final MeterReaderMultiThread.ResultStatus resultStatus = meterReaderThread.getStatus();
                        lastReadingRegions = meterReaderThread.getResults();
                        contentRegions = meterReaderThread.getLastRegions();
                        visibleRegions = meterReaderThread.getBestEffortRegions();
                        final Bitmap bitmap = meterReaderThread.getBitmap();
                        // The reader's bitmap is copied into a mutable ARGB_8888 bitmap, which
                        // tileNoisePattern can draw on without another copy. The raw frame is used
                        // when no bitmap came back or the configuration was rejected.
                        lastBitmap = bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
                        if (lastBitmap == null || resultStatus == MeterReaderMultiThread.ResultStatus.INVALID_CONFIGURATION) {
                            lastBitmap = yuvFrame.toBitmap();
                        }
                        recognizedAppearance = meterReaderThread.getRecognizedAppearance();
                        lastRegionOfInterest = regionOfInterest;

                        StringBuilder hintBuilder = new StringBuilder();
                        // The hints of all regions are joined with no separator for the debug
                        // overlay.
                        for (ContentRegion region : contentRegions) {
                            hintBuilder.append(region.hint);
                        }

                        hintText = hintBuilder.toString();

                        // Captures are evaluated only between onStarted and onStopped.
                        if (started) {
                            evaluateCapture(numberOfCounters);
                        }

                        // Only INVALID_CONFIGURATION with counters wanted produces a message;
                        // other errors are only logged, and a null message clears the status text.
                        if (resultStatus != MeterReaderMultiThread.ResultStatus.NO_ERROR) {
                            if (resultStatus == MeterReaderMultiThread.ResultStatus.INVALID_CONFIGURATION) {
                                if (numberOfCounters != 0) {
                                    statusMessage = String.format(Locale.US, "Invalid Meter Configuration: %n%s × %s.%s %s",
                                            formatCounterValue(numberOfCounters), formatCounterValue(integerDigits), formatCounterValue(fractionDigits), MeterReadingView.this.getMeterAppearance().getStringValue());
                                }
                            } else if (resultStatus == MeterReaderMultiThread.ResultStatus.LICENSE_EXPIRED) {
                                Log.w(TAG, "LICENSE_EXPIRED error occurred");
                            } else {
                                Log.e(TAG, "UNKNOWN error occurred");
                            }
                        }

                        // set status text
                        sender.setStatusText(statusMessage);

                        // Create a Handler using the Main (UI) thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            // The overlay update runs on the main thread. The posted runnable
                            // reads contentRegions when it runs, which by then may hold the
                            // regions of a newer result.
                            @Override
                            public void run() {
                                // Method is executed on main thread
                                // Update views on the UI SAFELY below

                                if (resultsOverlayVisible) {
                                    getResultsLayer().setRegions(contentRegions);
                                } else {
                                    getResultsLayer().setRegions(null);
                                }
                            }
                        });

                    }

                    if (started) {

                        // A new batch starts only when formats are requested, readers exist and no
                        // batch is running. It creates one task per reader, and each task gets
                        // this frame and the current ROI.
                        if (barcodeFormats != null && !barcodeFormats.isEmpty() && !barcodeTaskRunning && !barcodeReaders.isEmpty()) {
                            barcodeTaskRunning = true;
                            if (barcodeTasks.isEmpty()) {
                                for (final ReadingAnalyzer reader : barcodeReaders) {
                                    barcodeTasks.add(new ReadingTask(reader, regionOfInterest, this));
                                }
                                for (ReadingTask task : barcodeTasks) {
                                    //noinspection unchecked
                                    task.execute(yuvFrame);
                                }
                            }
                        }

                        // The ROI goes to the reader as left, top, width and height, so (40, 60,
                        // 680, 1220) becomes [40, 60, 640, 1160]; a null ROI passes null.
                        int[] regionOfInterestArray = null;
                        if (regionOfInterest != null) {
                            regionOfInterestArray = new int[]{
                                    regionOfInterest.left,
                                    regionOfInterest.top,
                                    regionOfInterest.width(),
                                    regionOfInterest.height()
                            };
                        }
                        meterReaderThread.detect(yuvFrame, regionOfInterestArray, integerDigits, fractionDigits, numberOfCounters);
                    }
                }
            }
        }

        /**
         * Forwards the layout change to the listener, then recomputes the ROI on the calling
         * thread, because the mapping between view and preview has changed.
         */
        @Override
        public void onLayoutChanged(final CameraPreviewView sender, final boolean changed, final int left, final int top, final int right, final int bottom) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (cameraViewListener != null) {
                        cameraViewListener.onCameraViewLayoutChanged(MeterReadingView.this, changed, left, top, right, bottom);
                    }
                }
            }, false);
            updateRegionOfInterest();
        }

        @Override
        public void onTap(final CameraPreviewView sender, final float posX, final float posY) {
            DebugLog.log(TAG, "onManualFocusStart()");
            // A tap starts touch feedback on the results layer.
            getResultsLayer().startTouch(posX, posY);
        }

        /**
         * Called for each finished barcode task. Results arriving after onStopped are dropped
         * before the task is removed; cancelBarcodeTasks, which runs on stop, clears the list.
         * Otherwise entries with non-null results are collected, their regions shown, and the
         * results passed to the barcode listener.
         */
        @Override
        public void onReadingsReady(final ReadingTask task, final Map<BarcodeReadingResult, ContentRegion> readings, final Bitmap bitmap) {
            if (!started) {
                return;
            }

            final List<BarcodeReadingResult> barcodeResults = new ArrayList<>();
            // barcodeRegions is replaced on every callback and also gives evaluateCapture its
            // barcode focus targets.
            barcodeRegions = new ArrayList<>();
            if (readings != null) {
                if (!readings.isEmpty()) {
                    DebugLog.log(TAG, String.format(Locale.US, "Found %d barcodes", readings.size()));
                    for (final Map.Entry<BarcodeReadingResult, ContentRegion> entry : readings.entrySet()) {

                        final BarcodeReadingResult result = entry.getKey();
                        if (result != null) {
                            barcodeResults.add(result);
                            final ContentRegion region = entry.getValue();
                            barcodeRegions.add(region);
                            DebugLog.log(TAG, String.format(Locale.US, "%s - %s", result.barcodeFormat.getStringValue(), result.value));
                        }
                    }
                }
                // Only a non-null map updates the overlay; an empty map clears it by passing an
                // empty list.
                if (resultsOverlayVisible) {
                    getBarcodeLayer().setRegions(barcodeRegions);
                } else {
                    getBarcodeLayer().setRegions(null);
                }
            }

            // A callback needs at least one result and a frame bitmap. Its metadata carries the
            // INVALID appearance, 0 s since first detection and capture type OCR.
            if (barcodeReadingListener != null && !barcodeResults.isEmpty() && bitmap != null) {
                animateCapture(barcodeCaptureAnimation);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (barcodeReadingListener != null) {
                            barcodeReadingListener.onScanBarcodes(MeterReadingView.this, barcodeResults, tileNoisePattern(bitmap), new Metadata(
                                    MeterAppearance.INVALID,
                                    isTorchOn(),
                                    cameraView.getPreviewScale(),
                                    barcodeRegions,
                                    getElapsedSeconds(),
                                    0,
                                    getProcessedPixelBufferCount(),
                                    Metadata.CaptureType.OCR,
                                    lastRegionOfInterest
                            ));
                        }
                    }
                }, false);
            }

            // The flag drops only after the last task of the batch reports, and onFrame then
            // starts the next batch.
            barcodeTasks.remove(task);
            barcodeTaskRunning = !barcodeTasks.isEmpty();
        }
    }

    /**
     * Debug capture dialog; clearing the field when it stops lets evaluateCapture run again.
     */
    class CaptureDialog extends AlertDialog {
        CaptureDialog(Context context) {
            super(context);
        }

        @Override
        protected void onStop() {
            super.onStop();
            captureDialog = null;
        }
    }
}
