package com.lorlebex.meterreading;

/**
 * Interface for callbacks regarding the camera activity of a {@link MeterReadingView}.
 *
 * @see MeterReadingView
 * @see <a href="../../../readme.html">readme</a>
 */
public interface CameraViewListener
{
    /**
     * Called after each layout change of the view. Especially useful to align your android.view.View objects over the
     * current preview area.
     * @param view          Reference to the view invoking this method
     * @param isPortrait    <code>true</code> if the screen is in portrait mode. <code>false</code> if landscape mode.
     * @param leftBorder    New left border of the Camera view
     * @param topBorder     New top border of the Camera view
     * @param rightBorder   New right border of the Camera view
     * @param bottomBorder  New bottom border of the Camera view
     */
    void onCameraViewLayoutChanged(MeterReadingView view,
                             boolean isPortrait,
                             int leftBorder,
                             int topBorder,
                             int rightBorder,
                             int bottomBorder);

    /**
     * Called after the camera is ready to start recognition of meter readings.
     * @param view 		Reference to the view invoking this method
     */
    void onCameraViewCameraReady(MeterReadingView view);

    /**
     * Called when there is a camera error.
     * @param view  Reference to the view invoking this method
     */
    void onCameraViewCameraError(MeterReadingView view);
}
