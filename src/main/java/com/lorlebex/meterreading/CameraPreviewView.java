package com.lorlebex.meterreading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Base view hosting a SurfaceView or TextureView, driving a STOPPED -> CAMERA_READY -> PROCESSING
 * state machine and drawing status and debug text above the preview.
 */
abstract class CameraPreviewView extends FrameLayout {
	private static final String LOG_TAG = "com.lorlebex.meterreading.m";

	private enum PreviewState {
		STOPPED,
		CAMERA_READY,
		PROCESSING,
	}
	
	/**
	 * Set by each constructor, so every view keeps its own kind of surface.
	 */
	protected boolean useTextureView = true;
	
	private static boolean expired = false;
	
	private static boolean expiryChecked = false;
	
	final private ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
	
	private final Object stateLock = new Object();
	
	/** State of the camera preview */
	private PreviewState state = PreviewState.STOPPED;
	
	/** Is the preview enabled? */
	private boolean previewEnabled;
	
	private SpannableStringBuilder statusBuilder = new SpannableStringBuilder();

	/** Listener notified of preview events */
	protected CameraViewCallback previewListener;
	
	/** Is the surface created and ready to use? */
	protected boolean surfaceReady;

	/** Raw data of the last frame */
	protected byte[] lastFrame;
	
	/** Width of the preview image */
	protected int previewWidth  = 1280;
	
	/** Height of the preview image */
	protected int previewHeight = 800;
	
	protected int rotationHint = 0;

	/** Scale factor applied on top of the fit scale */
	private double previewScale = 1.0;

	/** Holds the size of the rotated image, used for layout and point transformations */
	protected Point scaledSize = null;
	
	/** Lock guarding scaledSize */
	protected final Object sizeLock = new Object();
	
	/** Surface view, used when not using the TextureView */
	protected SurfaceView surfaceView = null;
	protected TextureView textureView = null;

	private boolean debugOverlayVisible = false;

	private String statusText = null;

	private Paint overlayPaint;

	private TextPaint titlePaint;

	private TextPaint subtitlePaint;

	private boolean overlayVisible = false;
	
	private DebugInfoProvider overlayProvider = null;

	private Rect textBounds = new Rect();

	private RectF textRect = new RectF();

	private Path backgroundPath = new Path();
	
	private boolean touchDown = false;

	private String morseBuffer = "";

	private double pressStartTime = 0;

	private double releaseTime = 0;
	
	private SurfaceCallbacks surfaceCallback = new SurfaceCallbacks();
	
	public CameraPreviewView(Context context, boolean useTextureView) {
		super(context);
		
		this.useTextureView = useTextureView;
		
		setupViews(context);
	}
	
	public CameraPreviewView(Context context, AttributeSet attrs, boolean useTextureView) {
		super(context, attrs);

	    int count = attrs.getAttributeCount();
	    
		DebugLog.logDebug(LOG_TAG, "Attr count: " + count);

		this.useTextureView = useTextureView;
		
		setupViews(context);
	}

	private void onEnterProcessing() {
		DebugLog.logDebug(LOG_TAG, "onEnterProcessingState");
		
		startPreview();
	}

	protected abstract boolean startPreview();

	private void onEnterStopped() {
		DebugLog.logDebug(LOG_TAG, "onEnterStoppedState");
		
		stopPreview();
		
		releasePreview();
	}
	
	protected abstract void stopPreview();

	/**
	 * @return True if the library has expired.
	 */
	static boolean isExpired() {
		if(!expiryChecked) {
			GregorianCalendar expiryDate = getExpiryDate();
			GregorianCalendar now = new GregorianCalendar();
			
			expired = expiryDate != null && expiryDate.before(now);
			
			// Cached after the first call; since getExpiryDate returns null, the result is always
			// false.
			expiryChecked = true;
		}
		
		return expired;
	}

	private static GregorianCalendar getExpiryDate() {
		return null;
	}

	private boolean onEnterCameraReadyState() {
		DebugLog.logDebug(LOG_TAG, "onEnterCameraReadyState");
		
		CameraState openResult = openCamera();

		if(openResult != CameraState.OK) {
			// Listeners only hear about errors while the preview is enabled by the app.
			if(previewEnabled && null != previewListener) {
				previewListener.onStateChanged(this, openResult);
			}

			return false;
		}
		else {
			// The source's real size replaces the one the layout was made for.
			synchronized(sizeLock) {
				scaledSize = null;
			}
			requestLayout();
			return true;
		}
	}

	protected abstract CameraState openCamera();

	/**
	 * Converts a point in view coordinates into a point in the preview image by removing the
	 * preview offset and the fit scale.
	 */
	public Point toPreviewPoint(Point p) {
		double scale = getFitScale();
		Rect rect = getPreviewRect();
		
		// If the scale is positive and close to zero set it to small positive value
		// If the scale is negative and close to zero set it to small negative value
		if(scale >= 0 && scale < 0.0001) {
			scale = 0.0001;
		}
		else if(scale < 0 && scale > -0.0001) {
			scale = -0.0001;
		}
		
		// Inverse of toScreenPoint: subtract the preview offset, then divide by the fit scale.
		p.x = (int) Math.round((p.x - rect.left) / scale);
		p.y = (int) Math.round((p.y - rect.top) / scale);

		return p;
	}

	public void setDebugOverlayVisible(boolean debugOverlayVisible) {
		this.debugOverlayVisible = debugOverlayVisible;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Rebuilt on every draw so the drawn text always follows the current status text.
		statusBuilder.clear();

		String status = getStatusText();
		if(null != status) {
			statusBuilder.append(status);
		}
		
		if(statusBuilder.length() > 0) {
			int margin = DensityUtils.dpToPxRounded(this, 16);
			// The negative inset grows the background rectangle by 8 dp on each side of the text.
			int inset = DensityUtils.dpToPxRounded(this, -8);

			int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(statusBuilder, titlePaint));

			// Maximum width, leave at least the margin on each side
			int maximumWidth = (getWidth() - 2 * margin);

			int textWidth = Math.min(maximumWidth, desiredWidth);

			StaticLayout layout = new StaticLayout(statusBuilder, titlePaint, 
					textWidth,
					Layout.Alignment.ALIGN_CENTER, 1.2f, 0, false);
	
			textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
	
			textRect.set(textBounds);
			textRect.inset(inset, inset);
	
			backgroundPath.reset();
			backgroundPath.addRect(textRect, Path.Direction.CW);
			backgroundPath.close();
	
			float x = (getWidth() - layout.getWidth()) / 2f;
			float y = (getHeight() - layout.getHeight()) / 2f;
			
			canvas.save();
			canvas.translate(x, y);
	
			// Draw the background for the result
			canvas.drawPath(backgroundPath, overlayPaint);
	
			// Draw the result
			layout.draw(canvas);
			
			canvas.restore();
		}
		
		if(isOverlayVisible()) {
			if(null != overlayProvider) {
				String debugInfo = overlayProvider.getDebugInfo(this);

				int margin = DensityUtils.dpToPxRounded(this, 10);
				int inset = DensityUtils.dpToPxRounded(this, -4);

				int maximumWidth = (getWidth() - 2 * margin);
				
				int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(debugInfo, subtitlePaint));

				int textWidth = Math.min(maximumWidth, desiredWidth);

				StaticLayout layout = new StaticLayout(debugInfo, subtitlePaint, 
						textWidth, 
						Layout.Alignment.ALIGN_OPPOSITE, 1.2f, 0, false);
		
				textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
		
				textRect.set(textBounds);
				textRect.inset(inset, inset);
		
				backgroundPath.reset();
				backgroundPath.addRect(textRect, Path.Direction.CW);
				backgroundPath.close();
		
				float x = getWidth() - layout.getWidth() - margin ;
				// Places the debug box three quarters of the way down the free vertical space,
				// never above the margin.
				float y = margin + Math.max(0, (getHeight() - layout.getHeight() - 2 * margin) * 3/4);
				
				canvas.save();
				canvas.translate(x, y);
		
				// Draw the background for the result
				canvas.drawPath(backgroundPath, overlayPaint);
		
				// Draw the result
				layout.draw(canvas);
				
				canvas.restore();
			}
		}
	}

	/**
	 * Pauses the preview. This method can be called even when the preview is already
	 * paused.
	 */
	public void pausePreview() {
		synchronized(stateLock) {
			previewEnabled = false;
			
			updateState();
		}
	}

	/**
	 * Starts (or resumes) the preview. This method can be called even when the preview is already
	 * running.
	 */
	public void resumePreview() {
		synchronized(stateLock) {
			previewEnabled = true;
			
			updateState();
		}
	}
	
	@Override
	public boolean isEnabled() {
		// Reports disabled while the preview is paused, even if the view itself is enabled.
		return super.isEnabled() && previewEnabled;
	}

	/**
	 * @return The scale of the preview. The preview image is projected into a rectangle equal to the
	 * 		   image size <b>and</b> rotation, multiplied by the preview scale. 
	 */
	public double getPreviewScale() {
		return previewScale;
	}
	
	boolean isOverlayVisible() {
		return overlayVisible;
	}
	
	abstract void applyFocusMode();
	
	public abstract boolean isTorchOn();

	public Rect getPreviewRect() {
		double fs = getFitScale();

		Point resized = getScaledSize();
		
		// ceil keeps the preview from falling a pixel short of the view edge.
		int width = (int) Math.ceil(resized.x * fs);
		int height = (int) Math.ceil(resized.y * fs);
		
		// Centres the preview; with a fill scale larger than the view, left and top become
		// negative and the image is cropped equally on both sides.
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;
		
		return new Rect(left, top, left + width, top + height);
	}

	public double getFitScale() {
		int width = getWidth();
		int height = getHeight();

		Point size = getScaledSize();
		
		// Taking the larger of the two ratios fills the view and crops the overflow: a 1280x800
		// image in a 1000x1000 view gives ws 0.78 and hs 1.25, so 1.25 is used.
		double ws = (double) width / size.x;
		double hs = (double) height / size.y;
		
		if(ws > hs) {
			return getPreviewScale() * ws;
		}
		else {
			return getPreviewScale() * hs;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		DebugLog.logDebug(LOG_TAG, "on layout "+left+", "+top+", "+right+", "+bottom + " -> " + previewWidth + ", " + previewHeight);
		
		if(previewWidth > 0 && previewHeight > 0) {
			Rect rect;
			
			try {
				rect = getPreviewRect();
			}
			catch(RuntimeException ex) {
				Log.e(LOG_TAG, "Could not get preview rect");
				rect = new Rect(0, 0, getWidth(), getHeight());
			}

			if(surfaceView != null) {
				surfaceView.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
			
			if(textureView != null) {
				textureView.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
			
			if(previewEnabled && null != previewListener) {
				previewListener.onLayoutChanged(this, changed, left, top, right, bottom);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		
		if(action == MotionEvent.ACTION_DOWN) {
			touchDown = true;

			// Time in seconds as a double.
			pressStartTime = System.nanoTime() / 1000000000.0;

			// The second test implies the first, so the buffer is cleared only after a pause
			// longer than 1.4 s.
			if(pressStartTime - releaseTime > 0.6 && pressStartTime - releaseTime > 1.4) { 
				morseBuffer = "";
			}

			return true;
		}
		else if(action == MotionEvent.ACTION_UP) {
			touchDown = false;

			releaseTime = System.nanoTime() / 1000000000.0;
			
			// Presses under 0.2 s count as dots; longer ones count as dashes.
			if(releaseTime - pressStartTime < 0.2) {
				morseBuffer += ".";
			}
			else {
				morseBuffer += "-";
			}
			
			DebugLog.log(LOG_TAG, "Morse: " + morseBuffer);
			
			// A fixed tap sequence toggles the debug overlay
			if(".--...-..-".equals(morseBuffer)) {
				setOverlayVisible(!isOverlayVisible());
			}
			
			return true;
		}
		else if(action == MotionEvent.ACTION_CANCEL) {
			touchDown = false;
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * Computed once and cached under sizeLock; later changes to the preview size or rotation are
	 * ignored unless scaledSize is reset to null.
	 */
	Point getScaledSize() {
		
		synchronized(sizeLock) {
			if(scaledSize == null) {
				scaledSize = new Point(previewWidth, previewHeight);

				applyRotation(scaledSize);
			}
			
			return scaledSize;
		}
	}

	public boolean isDebugOverlayVisible() {
		return debugOverlayVisible;
	}

	String getStatusText() {
		return statusText;
	}

	public double getPreviewScaleValue() {
		return previewScale;
	}

	boolean isTouchDown() {
		return touchDown;
	}

	public abstract int getDisplayRotation();

	public abstract boolean hasTorch();

	abstract boolean disableAutoFocus();
	
	abstract boolean isAutoFocusEnabled();
	
	abstract boolean isAutoFocusing();

	/**
	 * Convert a point in preview image coordinates into coordinates relative to this view.
	 * 
	 * @param p A point in preview image coordinates.
	 * @return The point relative to the upper-left corner of this view. 
	 */
	public Point toScreenPoint(Point p) {
		Rect rect = getPreviewRect();

		double fs = getFitScale();

		// Scales image coordinates by the fit scale, then adds the offset of the centred preview.
		p.x = (int) Math.round(p.x * fs) + rect.left;
		p.y = (int) Math.round(p.y * fs) + rect.top;
		
		return p;
	}
	
	/**
	 * Sets a status text. The text is displayed until setStatusText(null) is called.
	 * 
	 * @param s The text to display (if any)
	 */
	void setStatusText(String s) {
		// Invalidates only on a change, which avoids redraws when the same text is set repeatedly.
		if(statusText == null || !statusText.equals(s)) {
			statusText = s;

			postInvalidate();
		}
	}

	protected abstract void releasePreview();

	/**
	 * Updates the state of the preview. Depending on which properties are currently set the state
	 * is updated.
	 */
	protected void updateState() {
		PreviewState oldState = state;

		PreviewState newState;
		
		switch(oldState) {
		case STOPPED:
			// Leave the stopped state only if the preview is enabled by the app.
			if(previewEnabled) {
				// But to start the preview we still need to check if the camera is ready for
				// preview
				newState = PreviewState.CAMERA_READY;
			}
			else {
				newState = oldState;
			}
			
			break;

		case CAMERA_READY:
			if(!previewEnabled) {
				// If disabled when just ready, move straight back down to stopped
				newState = PreviewState.STOPPED;
			}
			else if(surfaceReady && getVisibility() == View.VISIBLE) {
				// Only allow preview to start when view is visible
				newState = PreviewState.PROCESSING;
			}
			else {
				// Nothing changes
				newState = oldState;
			}
			
			break;

		case PROCESSING:
			if(previewEnabled && surfaceReady && getVisibility() == View.VISIBLE) {
				newState = oldState;
			}
			else {
				newState = PreviewState.STOPPED;
			}
			
			break;

		default:
			// Both sides of the arrow print the old state.
			String message = "Invalid state transition: " + oldState + "-> " + oldState;
			Log.e(LOG_TAG, message);

			newState = oldState;
			
			break;
		}
		
		if(oldState != newState) {
			enterState(newState);
		}
	}

	/**
	 * Enters the given state and notifies the listener about the change.
	 */
	private void enterState(PreviewState newState) {
		switch(newState) {
		case STOPPED:
			// Don't assume which state we come from, just tear down what is there to tear down
			onEnterStopped();
			
			// The state is set only after teardown, so listeners see STOPPED once all resources
			// are released.
			state = newState;
			
			if(previewEnabled && null != previewListener) {
				previewListener.onStopped(this);
			}
			
			break;
			
		case CAMERA_READY:
			// After the camera is ready the state is updated immediately to start the preview
			// if possible.
			
			if(onEnterCameraReadyState()) {
				state = newState;
				
				if(previewEnabled && null != previewListener) {
					previewListener.onCameraReady(this);
				}
				
				// Goes on straight to PROCESSING if the surface is already ready and the view
				// visible.
				updateState();
			}
			
			break;
			
		case PROCESSING:
			// The return value of startPreview is ignored, so the state becomes PROCESSING even if
			// startup failed.
			onEnterProcessing();
			
			state = newState;
			
			// Unlike the other notifications, this one does not check previewEnabled.
			if(null != previewListener) {
				previewListener.onStarted(this);
			}
			
			break;
			
		default:
			String message = "Cannot enter unknown state: " + newState;
			Log.e(LOG_TAG, message);
			
			break;
		}
	}

	void setOverlayVisible(boolean visible) {
		overlayVisible = visible;
		
		postInvalidate();
	}

	void setOverlayProvider(DebugInfoProvider provider) {
		overlayProvider = provider;
	}

	void setPreviewListener(CameraViewCallback listener) {
		previewListener = listener;
	}

	public void setPreviewScale(double scale) {
		previewScale = scale;

		requestLayout();
	}

	/**
	 * Applies the current display rotation to the point object.
	 * The coordinates are only swapped if the rotation is 90 or 270 degrees.
	 * 
	 * @param point The point to rotate
	 * @return The rotated point object, for convenience
	 */
	public Point applyRotation(Point point) {
		int rotation = getDisplayRotation();

		final int x;
		final int y;
		
		// Portrait-style rotations swap width and height; 0 and 180 leave them as they are.
		if(rotation == 90 || rotation == 270) {
			x = point.y;
			y = point.x;
		}
		else {
			x = point.x;
			y = point.y;
		}

		point.x = x;
		point.y = y;
		
		return point;
	}

	private void setupViews(Context context) {
		setBackgroundColor(Color.BLACK);

		if(useTextureView) {
			textureView = new TextureView(context);
			
			textureView.setSurfaceTextureListener(surfaceCallback);
			
			addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		else {		
			surfaceView = new SurfaceView(context);

			addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Setup the surface view holder and register the surface callbacks
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			
			surfaceHolder.addCallback(surfaceCallback);
		}

		int titleTextSize = DensityUtils.dpToPxRounded(this, 16);
		int subtitleTextSize = DensityUtils.dpToPxRounded(this, 12);
		
		// Assign 16dp and 12dp fonts to the text paints and set the properties
		titlePaint = new TextPaint();
		titlePaint.setAntiAlias(true);
		titlePaint.setDither(true);
		titlePaint.setTextSize(titleTextSize);
		titlePaint.setColor(Color.BLACK);
		titlePaint.setStyle(Paint.Style.FILL);

		subtitlePaint = new TextPaint();
		subtitlePaint.setAntiAlias(true);
		subtitlePaint.setDither(true);
		subtitlePaint.setTextSize(subtitleTextSize);
		subtitlePaint.setColor(Color.BLACK);
		subtitlePaint.setStyle(Paint.Style.FILL);

		// The paint used to draw outlines and fills
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		overlayPaint.setDither(true);
		overlayPaint.setColor(Color.WHITE);
		// Half-transparent white background behind the text.
		overlayPaint.setAlpha(128);
		overlayPaint.setStrokeWidth(0);
		overlayPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Convert a rectangle in preview image coordinates to a rectangle relative to this view.
	 * 
	 * @param rect A rectangle in preview image coordinates
	 * @return A rectangle relative to this view
	 */
	public Rect toScreenRect(Rect rect) {
		Point topLeft     = toScreenPoint(new Point(rect.left, rect.top));
		Point bottomRight = toScreenPoint(new Point(rect.right, rect.bottom));

		return new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}
	
	private class SurfaceCallbacks implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			DebugLog.logDebug(LOG_TAG, "surfaceChanged to " + width + "x" + height);

			// Surface callbacks come from the system; the lock serialises them with pause and
			// resume.
			synchronized(stateLock) {
				surfaceReady = true;
				
				updateState();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			DebugLog.logDebug(LOG_TAG, "surfaceCreated");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			DebugLog.logDebug(LOG_TAG, "surfaceDestroyed");

			synchronized(stateLock) {
				surfaceReady = false;
				
				updateState();
			}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
			DebugLog.logDebug(LOG_TAG, "surfaceTextureAvailable");

			synchronized(stateLock) {
				surfaceReady = true;
				
				updateState();
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
			DebugLog.logDebug(LOG_TAG, "surfaceTextureDestroyed");

			synchronized(stateLock) {
				surfaceReady = false;
				
				updateState();
				
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			DebugLog.logDebug(LOG_TAG, "surfaceTextureSizeChanged");
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		}
	}
	
	/**
	 * Makes applyFocusMode prefer the continuous focus modes when value is true.
	 */
	abstract void setContinuousFocusPreferred(boolean value);
	
	/**
	 * Cancels a pending focus run and clears the focus areas.
	 * @return True if a focus run was cancelled
	 */
	abstract boolean cancelAutoFocus();
	
	/**
	 * Returns true if turning the torch on or off was successful
	 * @param value Turns the torch on if set to true, off if false
	 */
	public abstract boolean setTorchEnabled(boolean value);
	
	abstract boolean enableAutoFocus();
	/** Sets focus areas for the given regions in preview coordinates and starts a focus run */
	abstract boolean focusOnRegions(List<RectF> regionList);

	abstract String getFocusMode();
}
