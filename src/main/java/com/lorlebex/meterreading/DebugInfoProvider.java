package com.lorlebex.meterreading;

/**
 * Supplies a textual description for a camera preview view.
 *
 */
interface DebugInfoProvider {
	/**
	 * The view is passed in, so a single provider can describe several views.
	 */
	String getDebugInfo(CameraPreviewView previewView);
}
