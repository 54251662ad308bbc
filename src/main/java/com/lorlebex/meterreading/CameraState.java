package com.lorlebex.meterreading;

/**
 * Enum representing possible states of the camera.
 *
 * @see <a href="../../../readme.html">readme</a>
 */

public enum CameraState
{
	/**
	 * Indicates that the camera is operational.
	 */
	OK,
	
	/**
	 * Indicates that there is no camera detected on the device.
	 */
	NO_CAMERA,
	
	/**
	 * Indicates that the camera is already in use.
	 */
	LOCKED,
	
	/**
	 * Indicates that the camera is incompatible with one or more essential features.
	 */
	INCOMPATIBLE,
	
	/**
	 * Indicates that the camera ran out of memory.
	 */
	OUT_OF_MEMORY,
	
	/**
	 * Indicates that the camera preview cannot be started.
	 */
	CANNOT_START_PREVIEW
}
