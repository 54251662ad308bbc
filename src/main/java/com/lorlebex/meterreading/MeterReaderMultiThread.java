/*
 * Wraps a native meter-reading engine that is reached only through long handles. The constructor
 * creates four native objects: a manager, a result object and two image buffers. detect hands a
 * camera frame to the manager, and checkAndGetResult polls it; on a hit it copies the status,
 * region lists, recognized appearance, result image and runtime into fields that the getters
 * return. Before the first successful poll the lists and bitmap are null, the status is NO_ERROR
 * and the appearance is INVALID. finalize releases the native objects.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.nio.IntBuffer;
import java.util.ArrayList;

class MeterReaderMultiThread
{
	// region public enums
	enum ResultStatus {
		NO_ERROR,
		LICENSE_EXPIRED,
		INVALID_CONFIGURATION,
		UNKNOWN,
	}
	// region public enums end

	static boolean isFullConfigurationValid(MeterAppearance meterAppearance, int numberOfDigits,
											int numberOfPositionsAfterComma, int maxNumberOfCounters)
	{
		// INVALID is not passed to native code; it is only valid without counters.
		if (meterAppearance == MeterAppearance.INVALID)
		{
			// For example, INVALID with a maximum of 0 counters gives true, and with a maximum of
			// 1 gives false.
			return maxNumberOfCounters == 0;
		}
		else
		{
			return MeterReaderMultiThread.nativeIsFullConfigurationValid(meterAppearance.getStringValue(), numberOfDigits,
					                                                     numberOfPositionsAfterComma, maxNumberOfCounters);
		}
	}

	MeterReaderMultiThread(int numberOfImages) throws IllegalArgumentException
	{
		// All four handles are created here and stay owned by this instance until
		// destroyNativeHandles frees them.
		this.managerHandle = MeterReaderMultiThread.nativeCreateMeterReaderMultiThread(numberOfImages);
		this.resultHandle = MeterReaderMultiThread.nativeCreateResultObject();
		this.frameBuffer = MeterReaderMultiThread.nativeCreateImageBuffer();
		this.spareFrameBuffer = MeterReaderMultiThread.nativeCreateImageBuffer();
	}

	boolean setMeterAppearance(String meterAppearance)
	{
		return MeterReaderMultiThread.nativeSetMeterAppearance(this.managerHandle, meterAppearance);
	}

	/**
	 * Nothing is returned here; the outcome of a frame can only be read afterwards through
	 * checkAndGetResult.
	 */
	void detect(YuvFrame input, int[] regionOfInterest, int numberOfDigits, int numberOfPositionsAfterComma, int maxNumberOfCounters)
	{
		// Both frame buffers are passed on every call and regionOfInterest is handed through as
		// the ROI rectangle argument.
		MeterReaderMultiThread.nativeDetect(this.managerHandle, this.frameBuffer, this.spareFrameBuffer,
				input.getData(), input.getWidth(), input.getHeight(), regionOfInterest, input.getRotation(),
				numberOfDigits, numberOfPositionsAfterComma, maxNumberOfCounters);
	}

	/**
	 * The configuration arguments have the same meaning as those given to detect.
	 */
	boolean checkAndGetResult(int numberOfDigits, int numberOfPositionsAfterComma, int maxNumberOfCounters)
	{
		boolean ret = MeterReaderMultiThread.nativeCheckAndGetResultObject(this.managerHandle, this.resultHandle,
				numberOfDigits, numberOfPositionsAfterComma, maxNumberOfCounters);
		// When no result is ready, every field keeps the values from the last successful poll, so
		// the getters may return stale data.
		if (ret) // We got a result!
		{
			// The native error code is mapped as 0 to NO_ERROR, 1 to INVALID_CONFIGURATION and 2
			// to LICENSE_EXPIRED; any other code, such as 5, becomes UNKNOWN.
			int errorInt = MeterReaderMultiThread.nativeGetResultError(this.resultHandle);
			if (errorInt == 0)
			{
				status = MeterReaderMultiThread.ResultStatus.NO_ERROR;
			}
			else if (errorInt == 1)
			{
				status = MeterReaderMultiThread.ResultStatus.INVALID_CONFIGURATION;
			}
			else if (errorInt == 2)
			{
				status = MeterReaderMultiThread.ResultStatus.LICENSE_EXPIRED;
			}
			else
			{
				status = MeterReaderMultiThread.ResultStatus.UNKNOWN;
			}
			this.results = MeterReaderMultiThread.nativeGetResults(this.resultHandle);
			this.lastRegions = MeterReaderMultiThread.nativeGetLastRegions(this.resultHandle);
			this.bestEffortRegions = MeterReaderMultiThread.nativeGetBestEffort(this.resultHandle);
			// The parse is case-sensitive and throws EnumConstantNotPresentException for an
			// unlisted string; "invalid" maps to INVALID, never to UNKNOWN.
			this.recognizedAppearance = MeterAppearance.meterAppearanceFromString(MeterReaderMultiThread.nativeGetRecognizedMeterAppearanceString(this.resultHandle));
			// Must run after nativeCheckAndGetResultObject has filled resultHandle, because it
			// reads the image size and pixels from that object.
			this.copyResultImage();
			this.runtime = MeterReaderMultiThread.nativeGetRuntime(this.resultHandle);
			MeterReaderMultiThread.nativeGetFps(this.resultHandle);
		}

		return ret;
	}

	void cancelReading()
	{
		MeterReaderMultiThread.nativeCancelMeterReading(this.managerHandle);
	}

	ArrayList<ContentRegion> getResults()
	{
		return this.results;
	}

	ArrayList<ContentRegion> getLastRegions()
	{
		return lastRegions;
	}

	ArrayList<ContentRegion> getBestEffortRegions()
	{
		return bestEffortRegions;
	}

	ResultStatus getStatus()
	{
		return status;
	}

	float getRuntime()
	{
		return this.runtime;
	}

	MeterAppearance getRecognizedAppearance()
	{
		return this.recognizedAppearance;
	}

	Bitmap getBitmap()
	{
		return this.bitmap;
	}

	// region protected functions
	@Override protected void finalize() throws Throwable
	{
		this.destroyNativeHandles();
		super.finalize();
	}
	// region protected functions end

	// region private functions
	private void destroyNativeHandles()
	{
		// Each handle is reset to 0 after it is freed, so a second call skips it instead of
		// freeing it twice. The result object and buffers go before the manager.
		if (this.resultHandle != 0L)
		{
			MeterReaderMultiThread.nativeDestroyResultObject(this.resultHandle);
			this.resultHandle = 0L;
		}
		if (this.frameBuffer != 0L)
		{
			MeterReaderMultiThread.nativeDestroyImageBuffer(this.frameBuffer);
			this.frameBuffer = 0L;
		}
		if (this.spareFrameBuffer != 0L)
		{
			MeterReaderMultiThread.nativeDestroyImageBuffer(this.spareFrameBuffer);
			this.spareFrameBuffer = 0L;
		}
		if (this.managerHandle != 0L)
		{
			MeterReaderMultiThread.nativeDestroyMeterReaderManager(this.managerHandle);
			this.managerHandle = 0L;
		}
	}

	/**
	 * Copies the result image of the native result object into the bitmap.
	 */
	private void copyResultImage()
	{
		// The returned array holds the width at index 0 and the height at index 1.
		int[] size = MeterReaderMultiThread.nativeGetResultImageDimensions(this.resultHandle);
		int width = size[0];
		int height = size[1];
		// The pixel array is reused while the pixel count is unchanged. For example, a 640x480
		// result followed by a 480x640 one keeps the same 307200-int array.
		if ((this.pixels == null) || (this.pixels.length != width * height))
		{
			this.pixels = new int[width * height];
		}
		MeterReaderMultiThread.nativeGetResultImage(this.resultHandle, this.pixels);
		// The bitmap, unlike the pixel array, is reused only when both dimensions match. In the
		// 640x480 then 480x640 case it is recreated.
		if ((this.bitmap == null) || (this.bitmap.getWidth() != width) || (this.bitmap.getHeight() != height))
		{
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// Because pixels holds exactly width*height ints, the buffer fills the ARGB_8888 bitmap
		// completely.
		this.bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
	}
	// region private functions end

	// region native methods (JNI)
	private static native long nativeCreateImageBuffer();

	private static native void nativeDestroyImageBuffer(long frameBuffer);

	private static native long nativeCreateResultObject();

	private static native void nativeDestroyResultObject(long resultHandle);

	private static native void nativeDestroyMeterReaderManager(long managerHandle);

	private static native long nativeCreateMeterReaderMultiThread(int numberOfImages);

	private static native boolean nativeSetMeterAppearance(long managerHandle, String meterAppearance);

	private static native void nativeDetect(long managerHandle, long frameImageBuffer, long spareImageBuffer, byte[] imageDataBuffer, int imageWidth, int imageHeight, int[] ROIRectInt,
											int camRotation, int numDigits, int numPositionsAfterComma, int numCounters);

	private static native boolean nativeCheckAndGetResultObject(long managerHandle, long resultHandle,
																int numberOfDigits, int numberOfPositionsAfterComma,	int maxNumberOfCounters);

	private static native boolean nativeIsFullConfigurationValid(String meterAppearance, int numberOfDigits,
																 int numberOfPositionsAfterComma, int maxNumberOfCounters);

	private static native void nativeCancelMeterReading(long managerHandle);

	private static native int[] nativeGetResultImageDimensions(long resultHandle);

	private static native void nativeGetResultImage(long resultHandle, int[] buffer);

	private static native int nativeGetResultError(long resultHandle);

	private static native String nativeGetRecognizedMeterAppearanceString(long resultHandle);

	private static native ArrayList<ContentRegion> nativeGetResults(long resultHandle);

	private static native ArrayList<ContentRegion> nativeGetLastRegions(long resultHandle);

	private static native ArrayList<ContentRegion> nativeGetBestEffort(long resultHandle);

	private static native float nativeGetRuntime(long resultHandle);

	private static native float nativeGetFps(long resultHandle);
	// region native methods (JNI) end

	// region variables
	private ResultStatus status = ResultStatus.NO_ERROR;
	/**
	 * INVALID is the value getRecognizedAppearance reports before any result has been read.
	 */
	private MeterAppearance recognizedAppearance = MeterAppearance.INVALID;
	private ArrayList<ContentRegion> results;
	private ArrayList<ContentRegion> lastRegions;
	private ArrayList<ContentRegion> bestEffortRegions;
	private Bitmap bitmap;
	private int[] pixels = null;
	private float runtime = 0.0F;
	/**
	 * 0L marks a handle that does not exist or has already been freed; destroyNativeHandles relies
	 * on this value.
	 */
	private long managerHandle = 0L;
	private long resultHandle = 0L;
	/**
	 * The two buffer handles have no initializer and default to 0L, which destroyNativeHandles
	 * also treats as absent.
	 */
	private long frameBuffer;
	private long spareFrameBuffer;
	// region variables end
}
