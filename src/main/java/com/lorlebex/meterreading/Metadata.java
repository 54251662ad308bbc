package com.lorlebex.meterreading;

import android.graphics.Rect;

import java.util.List;

/**
 * Metadata class, containing further information about the context of the callbacks.
 *
 * @see <a href="../../../readme.html">readme</a>
 */
public class Metadata
{	
	/** @hide */
	Metadata(MeterAppearance recognizedMeterAppearance, boolean torchOn, double zoom, List<ContentRegion> detectedRegions,  double secondsSinceStart, double secondsSinceDetection, int frameNumber, CaptureType captureType, Rect cropRect)
	{	
		// All fields are assigned as passed; detectedRegions and cropRect are stored by reference,
		// not copied.
		this.recognizedMeterAppearance = recognizedMeterAppearance;
		this.torchOn = torchOn;
		this.zoom = zoom;
		this.detectedRegions = detectedRegions;
		this.secondsSinceStart = secondsSinceStart;
		this.secondsSinceDetection = secondsSinceDetection;
		this.frameNumber = frameNumber;
		this.captureType = captureType;
		// The constructor parameter cropRect becomes the public regionOfInterest.
		this.regionOfInterest = cropRect;
	}
	
	/**
	 * Enum describing the capture type, i.e. under which circumstances the callback has been called.
	 *
	 * @see <a href="../../../readme.html">readme</a>
	 */
	public enum CaptureType
	{
		/**
		 * Tells which condition ended recognition; only OCR means a value was read, the others
		 * mean a timeout or a manual trigger.
		 */
		OCR, /**< The OCR process finished successfully. */
		
		TIMEOUT_UNREADABLE_COUNTER, /**< The recognition timeout has been reached without a successful OCR process, but regions have been detected. */
		
		TIMEOUT_AFTER_LAST_DETECTION, /**< The timeout after the last detection has been reached. */
		
		TIMEOUT, /**< The recognition timeout has been reached. */
		
		MANUAL, /**< The callback has been invoked manually. */
	}

	/**
	 * The type of recognized meter.
	 *
	 * @see MeterAppearance
	 * @see MeterAppearance#INVALID
	 */
	public final MeterAppearance recognizedMeterAppearance;
	
	/** Indicates whether the flash light was turned on. */
	public final boolean torchOn;
	
	/** Zoom factor of the camera image. */
	public final double zoom;

	/**
	 * A list of detected content regions.
	 *
	 * @see ContentRegion
	 */
	public final List<ContentRegion> detectedRegions;
	
	/** Session time in seconds at which this callback has been called by the SDK. */
	public final double secondsSinceStart;
	/** Time in seconds, which has passed since the last detection before this callback has been called by the SDK. */
	public final double secondsSinceDetection;
	
	/** Number of analyzed frames by the SDK within this session. */
	public final int frameNumber;
	
	/**
	 * Type of the capture.
	 *
	 * @see CaptureType
	 */
	public final CaptureType captureType;
	
	/** Region of interest (ROI), within which the meter is searched for. */
	public final Rect regionOfInterest;
	
}
