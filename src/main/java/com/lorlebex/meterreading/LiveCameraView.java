/*
 * Runs a live preview from an android.hardware.Camera for the base preview view and feeds its
 * frames to the listener. openCamera prefers a rear-facing camera, picks the largest preview size
 * within 1280x800, sets NV21 and registers one callback buffer. startPreview must follow it, and
 * releasePreview frees the camera and the frame executor, so a new session has to open again. Each
 * frame is wrapped as a YuvFrame on a one-thread executor, and the buffer is then handed back so
 * the camera can deliver the next one. Focus mode choice, periodic and retried autofocus,
 * tap-to-focus areas and the torch all work through the camera's parameters.
 */
package com.lorlebex.meterreading;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class LiveCameraView extends CameraPreviewView {
	private static final String TAG = "com.lorlebex.meterreading.f";
	/**
	 * Read by chooseFocusMode: while true, the continuous modes are tried before macro and auto.
	 */
	private boolean continuousFocusPreferred = true;
	private Camera camera;
	private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	/**
	 * Both callback objects are created once and reused for every camera session that openCamera
	 * starts.
	 */
	private PreviewFrameListener previewCallback = new PreviewFrameListener();
	/**
	 * Time of the last ACTION_DOWN in milliseconds; an ACTION_UP less than 200 ms later counts as
	 * a tap.
	 */
	private long lastTouchTime = 0;
	/**
	 * Written by disableAutoFocus before it switches to fixed focus, and restored by
	 * enableAutoFocus.
	 */
	private String savedFocusMode = null;
	/**
	 * Restarted each time an autofocus run ends; in auto or macro mode, onPreviewFrame starts a
	 * new run once more than 5 seconds have passed.
	 */
	private final FocusTimer focusTimer = new FocusTimer();
	/**
	 * True from the start of a camera.autoFocus run until onAutoFocus or cancelAutoFocus clears
	 * it.
	 */
	private boolean autoFocusing;
	/**
	 * Counts consecutive failed autofocus runs, and a success resets it to 0. It is not reset when
	 * onAutoFocus gives up, so from then on each failure cancels at once until a run succeeds.
	 */
	private int focusAttempts = 0;
	private AutoFocusListener autoFocusCallback = new AutoFocusListener();
	/**
	 * Created by openCamera and shut down by releasePreview, so it exists only while a camera is
	 * open.
	 */
	private ThreadPoolExecutor frameExecutor;

	private void createExecutor() {
		// One worker keeps frames in order and off the camera callback thread. When three tasks
		// are already queued, DiscardOldestPolicy drops the oldest waiting task to admit the new
		// one.
		frameExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3));
		frameExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	public LiveCameraView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	public LiveCameraView(Context context) {
		super(context, true);
	}

	private class PreviewFrameListener implements Camera.PreviewCallback {
		private PreviewFrameListener() {
		}

		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			synchronized (sizeLock) {
				scaledSize = null;
			}
			final int newRotation = getDisplayRotation();
			// Rotations are multiples of 90, so this holds only for a change of exactly 180
			// degrees: hint 90 and new 270 give (90 - 270 + 360) % 180 = 0, while 90 to 180 gives
			// 90 and goes on. Such a frame is dropped after surfaceReady is cycled through
			// updateState, and the buffer is returned here because no task will do it.
			if(rotationHint != newRotation && (rotationHint - newRotation + 360) % 180 == 0) {
				surfaceReady = false;
				updateState();
				surfaceReady = true;
				updateState();
				if(LiveCameraView.this.camera != null) {
					LiveCameraView.this.camera.addCallbackBuffer(lastFrame);
				}
				return;
			}
			// Captured on the camera thread so the task describes this frame even if the fields
			// change before it runs.
			final int rotation = rotationHint;
			final int width = previewWidth;
			final int height = previewHeight;
			// data is the single buffer lastFrame, which the camera refills after it is handed
			// back below, so a listener must not keep the array past onFrame.
			frameExecutor.execute(() -> {
					if(!CameraPreviewView.isExpired()) {
						if (previewListener != null) {
							try {
								previewListener.onFrame(LiveCameraView.this, new YuvFrame(data, width, height, rotation));
							} catch(Exception | Error e) {
								Log.e(TAG, "Exception/error while processing frame", e);
							}
						}
						// postInvalidate, not invalidate, because this runs on the executor thread
						// rather than the UI thread.
						if (isOverlayVisible()) {
							LiveCameraView.this.postInvalidate();
						}

					}
				// Runs even when the view has expired or the listener threw; otherwise the camera
				// would stop delivering frames. The lock keeps releasePreview from releasing the
				// camera between the check and the call.
				synchronized (LiveCameraView.this) {
					if (LiveCameraView.this.camera != null) {
						LiveCameraView.this.camera.addCallbackBuffer(lastFrame);
					}
				}
			});

			// Auto and macro modes focus only when asked, so a new run starts when none is in
			// flight and the last one ended more than 5 seconds ago or never ran. This reads the
			// camera parameters on every frame.
			if (LiveCameraView.this.camera != null) {
				final Camera.Parameters parameters = LiveCameraView.this.camera.getParameters();
				if(("auto".equals(parameters.getFocusMode()) || "macro".equals(parameters.getFocusMode())) && !autoFocusing) {
					boolean noFocusSinceSecs = !focusTimer.isStarted() || (focusTimer.getElapsedSeconds() > 5d);
					if(noFocusSinceSecs) {
						triggerAutoFocus();
					}
				}
			}
		}
	}

	/**
	 * Handles the end of each autofocus run started by triggerAutoFocus or focusOnRegions.
	 */
	private class AutoFocusListener implements Camera.AutoFocusCallback {
		private AutoFocusListener() {
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			DebugLog.log(TAG, "Focus finished with success: " + success);
			autoFocusing = false;
			if(camera == null) {
				Log.e(TAG, "Autofocus finished on a 'null' camera. This should not happen");
				return;
			}
			// applyFocusMode does nothing while autoFocusing is true, so the preferred mode is
			// applied now that the flag is cleared.
			applyFocusMode();
			focusTimer.markStart();
			if (success) {
				focusAttempts = 0;
				Camera.Parameters parameters = camera.getParameters();
				if ("continuous-picture".equals(parameters.getFocusMode()) ||
						"continuous-video".equals(parameters.getFocusMode())) {
					// In continuous modes autoFocus locks the lens, and cancelling lets continuous
					// focusing resume.
					camera.cancelAutoFocus();
				}
			} else {
				// Trace: failures 1 to 3 retry and the fourth cancels, so there is one run plus at
				// most three retries.
				if ((++focusAttempts) > 3) {
					camera.cancelAutoFocus();
					return;
				}
				triggerAutoFocus();
			}
		}
	}

	/**
	 * Needs the camera from openCamera. It binds the camera to the texture or the surface holder,
	 * then starts it. A start failure is also reported as CANNOT_START_PREVIEW when the view is
	 * enabled and a listener is set.
	 */
	@Override
	protected boolean startPreview() {
		DebugLog.log(TAG, "startPreview");
		try {
			if(useTextureView) {
				camera.setPreviewTexture(textureView.getSurfaceTexture());
			} else {
				camera.setPreviewDisplay(surfaceView.getHolder());
			}
		} catch(IOException e) {
			Log.e(TAG, "Could not set surface for preview: " + e.getMessage());
			return false;
		}

		try {
			camera.startPreview();
		} catch(Exception e) {
			Log.e(TAG, "Camera preview could not be started!", e);
			if(isEnabled() && previewListener != null) {
				previewListener.onStateChanged(this, CameraState.CANNOT_START_PREVIEW);
			}
			return false;
		}

		final Camera.Parameters parameters = camera.getParameters();
		// Auto and macro do not focus by themselves, so the first run is started here; later runs
		// come from onPreviewFrame.
		if("macro".equals(parameters.getFocusMode()) || "auto".equals(parameters.getFocusMode())) {
			triggerAutoFocus();
		}
		return true;
	}

	/**
	 * Stops frames and detaches the preview callback; the camera stays open until releasePreview.
	 */
	@Override
	protected void stopPreview() {
		DebugLog.log(TAG, "stopPreview");
		if(camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
		}
	}

	@Override
	void applyFocusMode() {
		// Skipped during an autofocus run; a null choice leaves the current mode in place.
		if (camera != null && !autoFocusing) {
			Camera.Parameters parameters = camera.getParameters();
			String focusMode = chooseFocusMode(parameters);
			if (focusMode != null) {
				parameters.setFocusMode(focusMode);
				camera.setParameters(parameters);
			}
		}
	}

	boolean isContinuousFocusPreferred() {
		return continuousFocusPreferred;
	}

	/**
	 * Inverts the matrix from area space to scaled size, giving the map from preview coordinates
	 * to the camera's -1000..1000 focus area space.
	 */
	public Matrix getInverseTransform() {
		final Point size = getScaledSize();
		final Matrix mat = getPreviewMatrix(size.x, size.y);
		mat.invert(mat);
		return mat;
	}

	void triggerAutoFocus() {
		if ((camera != null) && !autoFocusing) {
			// Set before the call so frames arriving meanwhile do not start a second run.
			autoFocusing = true;
			camera.autoFocus(autoFocusCallback);
		}
	}

	@Override
	protected void releasePreview() {
		DebugLog.log(TAG, "Disconnecting from camera");
		// camera is released and nulled under the lock that a frame task holds for
		// addCallbackBuffer, so any task still running skips it. openCamera creates a new executor
		// for the next session.
		synchronized (this) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
		// purge drops cancelled tasks, and shutdownNow discards queued frames and interrupts the
		// worker.
		frameExecutor.purge();
		frameExecutor.shutdownNow();
	}

	@Override
	boolean enableAutoFocus() {
		if (camera == null) {
			Log.w(TAG, "Camera is currently not available. Cannot enable auto-focus.");
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			Log.w(TAG, "Could not get current camera parameters. Cannot enable auto-focus.");
			return false;
		}
		// A missing or fixed saved mode would leave focus fixed, so a supported mode is chosen
		// instead. Calling disableAutoFocus twice stores fixed and leads here.
		if (savedFocusMode == null || savedFocusMode.isEmpty() ||
				savedFocusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_FIXED)) {

			savedFocusMode = chooseFocusMode(parameters);
		}
		try {
			parameters.setFocusMode(savedFocusMode);
		} catch(Exception e) {
			Log.e(TAG, "Could not enable auto-focus due to an unexpected exception.");
			return false;
		}
		camera.setParameters(parameters);
		return true;
	}

	@Override
	String getFocusMode() {
		if(camera == null)
			return null;
		else {
			final Camera.Parameters parameters = camera.getParameters();
			return parameters.getFocusMode();
		}
	}

	/**
	 * Returns the degrees the preview must turn to match the display, from the sensor orientation
	 * and the display rotation. Example: a back camera at 90 gives (90 - 0 + 360) % 360 = 90 at
	 * ROTATION_0 and 0 at ROTATION_90. A front camera at 270 with ROTATION_0 gives 270, mirrored
	 * to (360 - 270) % 360 = 90. An unknown rotation is logged and counted as 0.
	 */
	@Override
	public int getDisplayRotation() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if(wm == null && getContext() instanceof Activity) {
			wm = ((Activity)getContext()).getWindowManager();
		}
		if(wm == null) {
			return 0;
		}
	    int rotation = wm.getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	    case Surface.ROTATION_0:
	    	degrees = 0;
	    	break;
	        case Surface.ROTATION_90:
	            degrees = 90;
	            break;
	        case Surface.ROTATION_180:
	            degrees = 180;
	            break;
	        case Surface.ROTATION_270:
	            degrees = 270;
	            break;
	        default:
				Log.e(TAG, String.format("Rotation should always be one of the four 90 degrees variants. Unexpected value: %d", rotation));
	    }

	    int result ;
	    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (cameraInfo.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	    	result = (cameraInfo.orientation - degrees + 360) % 360;
	    }
	    return result;
	}

	/**
	 * A tap builds a square focus region around the touch point, and onTap is called only when
	 * focusOnRegions accepted it. The tap is reported as handled even if focusing was refused.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				// Does this look like a click?
				if (System.currentTimeMillis() - lastTouchTime < 200) {
					final float eventX = event.getX();
					final float eventY = event.getY();
					// Half the side length in preview coordinates, so the focus square is 80 dp wide
					// on screen and centred on the touch point.
					final float halfSize = (float) (DensityUtils.dpToPx(this, 40) / getFitScale());
					final Point touch = toPreviewPoint(new Point(Math.round(eventX), Math.round(eventY)));
					final List<RectF> clickArea = Collections.singletonList(new RectF(touch.x - halfSize, touch.y - halfSize, touch.x + halfSize, touch.y + halfSize));
					if(focusOnRegions(clickArea)) {
						previewListener.onTap(this, eventX, eventY);
					}
					handled = true;
				}
				break;
		}
		return handled;
	}

	/**
	 * True only when the camera reports a current flash mode and lists torch among its supported
	 * flash modes.
	 */
	@Override
	public boolean hasTorch() {
		if (camera == null) {
			Log.w(TAG, "Camera is not yet available. Result of `hasTorch()` is flawed!");
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			return false;
		}
		String flashMode = parameters.getFlashMode();
		if (flashMode == null) {
			return false;
		}
		//noinspection RedundantIfStatement
		List<String> supportedModes = parameters.getSupportedFlashModes();
		if ((supportedModes == null) || !supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			return false;
		}
		return true;
	}

	@Override
	boolean isAutoFocusEnabled() {
		if(camera == null) {
			return false;
		} else {
			String focusMode = camera.getParameters().getFocusMode();
			return !Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode);
		}
	}

	@Override
	boolean isAutoFocusing() {
		return autoFocusing;
	}


	@Override
	public boolean isTorchOn() {
		if (camera == null) {
			Log.w(TAG, "Camera is not yet available. Result of `isTorchOn()` is flawed!");
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		String flash = parameters.getFlashMode();
		// Any mode other than off counts as on, so the auto and on flash modes also return true.
		return flash != null && !flash.equals(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * Tries ids in order, keeps the first camera that opens in the camera field and returns its
	 * id, or -1 if none opened. With rearFacing only back-facing ids are tried. An id whose open
	 * throws, for example one already in use, is skipped.
	 */
	private int openCamera(boolean rearFacing) {
		int result = 0;
		int cameraId = -1;
		int numCameras = Camera.getNumberOfCameras();
		for(int checkCameraId = 0; checkCameraId < numCameras; ++checkCameraId) {
			DebugLog.log(TAG, "Trying to open camera with new open(" + checkCameraId + ")");
			if (rearFacing) {
				Camera.CameraInfo c = new Camera.CameraInfo();
				Camera.getCameraInfo(checkCameraId, c);
				if (c.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
					continue;
				}
			}
			try {
				camera = Camera.open(checkCameraId);
				DebugLog.log(TAG, "Camera " + checkCameraId + " was opened successfully");
				cameraId = checkCameraId;
				result = 1;
				break;
			} catch(RuntimeException e) {
				Log.e(TAG, "Camera #" + checkCameraId + " failed to open: " + e.getLocalizedMessage());
			}
			if(result != 0) {
				break;
			}
		}
		return cameraId;
	}

	@Override
	void setContinuousFocusPreferred(boolean enabled) {
		this.continuousFocusPreferred = enabled;
	}

	@Override
	protected CameraState openCamera() {
		DebugLog.log(TAG, "Connecting to camera");
		int cameraId = 0;
		// Held on this, the same lock that releasePreview and frame tasks use around the camera
		// field. The second pass accepts any facing when no rear camera opened.
		synchronized(this) {
			cameraId = openCamera(true);
			if(cameraId < 0)
				cameraId = openCamera(false);
		}
		if(camera == null) {
			Log.e(TAG, "Could not open any camera.");
			return CameraState.NO_CAMERA;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if(sizes == null) {
			Log.e(TAG, "Did not get the list of supported preview sizes! Will stick to default.");
		} else {
			Size previewSize = null;
			for (Size size : sizes) {
				DebugLog.logDebug(TAG, "  Supported preview size: " + size.width + "x" + size.height);
			}
			// An empty list keeps the default size; a non-empty list with nothing inside 1280x800
			// gives INCOMPATIBLE.
			if (sizes.size() > 0) {
				previewSize = chooseLargestSize(sizes, 1280, 800);
				if (previewSize == null) {
					return CameraState.INCOMPATIBLE;
				}
				DebugLog.log(TAG, "Set preview size to " + previewSize.width + "x" + previewSize.height);
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setRecordingHint(false);
		Camera.getCameraInfo(cameraId, cameraInfo);
		// rotationHint is later compared with the display in onPreviewFrame and used by
		// buildPreviewMatrix.
		rotationHint = getDisplayRotation();
		parameters.setRotation(rotationHint);
		camera.setDisplayOrientation(rotationHint);
		camera.setParameters(parameters);
		// Runs after setParameters because it reads and writes parameters on its own.
		applyFocusMode();

		// Read back so the fields hold the size the camera actually uses.
		parameters = camera.getParameters();
		previewWidth = parameters.getPreviewSize().width;
		previewHeight = parameters.getPreviewSize().height;
		DebugLog.log(TAG, "surface size=("+getWidth()+"x"+getHeight()+"), frame size=("+previewWidth+"x"+previewHeight+")");
		// NV21 has 12 bits per pixel, so 1280x720 gives 1280 * 720 * 12 / 8 = 1,382,400 bytes.
		int bufferSize = previewWidth*previewHeight* ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8;
		try {
			lastFrame = new byte[bufferSize];
		} catch(OutOfMemoryError e) {
			Log.e(TAG, String.format("Not enough free memory to allocate %d bytes! Trying to free some memory and then repeating...", bufferSize));
			// One collection attempt is made before a single retry; a second failure ends with
			// OUT_OF_MEMORY.
			System.gc();
			try {
				lastFrame = new byte[bufferSize];
			} catch(OutOfMemoryError retryError) {
				Log.e(TAG, "Still could not allocate enough memory!", retryError);
				return CameraState.OUT_OF_MEMORY;
			}
		}
		// The executor must exist before the callback is registered, because the first frame
		// submits to it.
		createExecutor();
		// With only this one buffer, the camera delivers a new frame only after the previous one
		// is handed back.
		camera.addCallbackBuffer(lastFrame);
		camera.setPreviewCallbackWithBuffer(previewCallback);
		return CameraState.OK;
	}

	private boolean isNotSamsung() {
		return !"samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}

	/**
	 * Order of choice: when continuousFocusPreferred is set, continuous-picture then
	 * continuous-video; otherwise macro (skipped for the manufacturer matched in isNotSamsung),
	 * then auto, then the continuous modes. Returns null if none is supported.
	 */
	private String chooseFocusMode(Camera.Parameters parameters) {
		String focusMode = null;
		List<String> modes = parameters.getSupportedFocusModes();
		if(modes == null)
			return null;
		if(isContinuousFocusPreferred()) {
			focusMode = chooseContinuousFocus(parameters);
			if(focusMode != null)
				return focusMode;
		}
		if(modes.contains(Camera.Parameters.FOCUS_MODE_MACRO) && isNotSamsung()) {
			focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
		} else if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		} else {
			focusMode = chooseContinuousFocus(parameters);
		}
		return focusMode;
	}

	/**
	 * Prefers continuous-picture over continuous-video, and returns null when neither is
	 * supported.
	 */
	private String chooseContinuousFocus(Camera.Parameters parameters) {
		List<String> modes = parameters.getSupportedFocusModes();
		if(modes == null)
			return null;
		if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		} else if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		}
		return null;
	}

	/**
	 * Maps each region in place, so the caller's RectF objects are changed, and keeps only the
	 * first maxAreas. Returns false without a camera, without focus area support or with no
	 * regions.
	 */
	@Override
	boolean focusOnRegions(List<RectF> regions) {
		if (camera == null) {
			return false;
		}
		final Camera.Parameters params = camera.getParameters();
		final int maxAreas = params.getMaxNumFocusAreas();
		if(maxAreas <= 0 || regions.isEmpty()) {
			return false;
		}
		DebugLog.log(TAG, "Setting focus area");
		try {
			final Matrix matrix = getInverseTransform();

			List<Camera.Area> focusAreas = new ArrayList<>();
			for(RectF region : regions) {
				if(focusAreas.size() >= maxAreas) {
					Log.w(TAG, String.format("Device only supports %d focus areas, but we got %d, therefore only applying the first %d areas.", maxAreas, regions.size(), maxAreas));
					break;
				}
				matrix.mapRect(region);
				// Clamps into the -1000..1000 area space while keeping at least one unit of width:
				// a region mapped to left -1200, right -1100 becomes -1000 to -999.
				final Rect adjustedRect = new Rect(Math.max(-1000, Math.min(Math.round(region.left), 999)),
						Math.max(-1000, Math.min(Math.round(region.top), 999)),
						Math.max(-999, Math.min(Math.round(region.right), 1000)),
						Math.max(-999, Math.min(Math.round(region.bottom), 1000))
						);
				focusAreas.add(new Camera.Area(adjustedRect, 100));
			}
			params.setFocusAreas(focusAreas);
			camera.setParameters(params);
			DebugLog.log(TAG, "Starting auto focus for new area(s)");
			// The run is started directly, not through triggerAutoFocus, so it begins even while
			// autoFocusing is already true.
			autoFocusing = true;
			camera.autoFocus(autoFocusCallback);
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "Exception while setting focus area", ex);
			return false;
		}
	}

	@Override
	boolean disableAutoFocus() {
		if (camera == null) {
			Log.w(TAG, "Camera is currently not available. Cannot disable auto-focus.");
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		// The current mode is stored so enableAutoFocus can restore it.
		savedFocusMode = parameters.getFocusMode();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		camera.setParameters(parameters);
		return true;
	}

	/**
	 * Returns false when no run is in progress, or when the camera is gone after the flag is
	 * cleared. Clearing the focus areas drops any tap region, so later runs use the camera's
	 * default.
	 */
	@Override
	boolean cancelAutoFocus() {
		if(!autoFocusing)
			return false;
		autoFocusing = false;
		if(camera != null) {
			camera.cancelAutoFocus();
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusAreas(null);
			camera.setParameters(parameters);
			return true;
		}
		return false;
	}

	/**
	 * Picks the largest area within both bounds; a later size must be strictly larger, so ties
	 * keep the first. Example with 1280x800: 1920x1080 is rejected, and 1280x720 (921,600) beats
	 * 800x600 (480,000). Null when none fit.
	 */
	protected Size chooseLargestSize(List<Size> sizes, int maxWidth, int maxHeight) {
		Size largestSize = null;
		int maxSizeSeen = 0;
		for (Size s : sizes) {
			if ((s.width <= maxWidth) && (s.height <= maxHeight) &&
					((largestSize == null) || (s.width * s.height > maxSizeSeen))) {
				largestSize = s;
				maxSizeSeen = s.width * s.height;
			}
		}
		return largestSize;
	}

	public Matrix getPreviewMatrix(int width, int height) {
		return buildPreviewMatrix(width, height, false);
	}

	/**
	 * Maps area space to a width x height image: optional x flip, rotation by rotationHint, shift
	 * to 0..2000, then scale. With rotation 0 and 1000x500, the centre (0,0) goes to (1000,1000)
	 * and then to (500,250), and (-1000,-1000) goes to (0,0).
	 */
	public Matrix buildPreviewMatrix(int width, int height, boolean flipX) {
		Matrix result = new Matrix();
		result.setScale(flipX ? -1 : 1, 1);
		result.postRotate(rotationHint);
		result.postTranslate(1000, 1000);
		result.postScale(width / 2000f, height / 2000f);
		return result;
	}

	/**
	 * Returns true whenever flash modes are listed, even when the wanted mode is unsupported and
	 * nothing changed.
	 */
	@Override
	public boolean setTorchEnabled(boolean enabled) {
		if(camera == null) {
			Log.w(TAG, "Camera is not yet available. Could not set torch state!");
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> supportedModes = parameters.getSupportedFlashModes();
		if(supportedModes == null) {
			return false;
		}
		String mode;
		if(enabled) {
			mode = Camera.Parameters.FLASH_MODE_TORCH;
		} else {
			mode = Camera.Parameters.FLASH_MODE_OFF;
		}
		if(supportedModes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		} else {
			Log.w(TAG, "The camera device does not support the destination flash mode: " + mode);
		}
		return true;
	}

}
