package com.lorlebex.meterreading;

/**
 * Receives events from a camera preview view.
 *
 */
interface CameraViewCallback {
    /**
     * You then get live camera frames into this callback.
     */
    void onFrame(CameraPreviewView parent, YuvFrame frame);

    void onCameraReady(CameraPreviewView parent);

    void onLayoutChanged(CameraPreviewView parent, boolean changed, int left, int top, int right, int bottom);

    void onStarted(CameraPreviewView parent);

    void onStopped(CameraPreviewView parent);

    /**
     * Some user-relevant state was changed.
     */
    void onStateChanged(CameraPreviewView parent, CameraState newState);

    /**
     * Short-tap in the camera preview, called after a focus area was set for the tapped position.
     */
    void onTap(CameraPreviewView parent, float x, float y);
}
