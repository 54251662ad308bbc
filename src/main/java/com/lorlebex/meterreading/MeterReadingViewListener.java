package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The meter reading view sends these events to its registered listener(s).
 */
public interface MeterReadingViewListener extends CameraViewListener {

    /**
     * Called, when a meter reading scan was performed.
     *
     * @param view          The source meter reading view
     * @param results        A list of the detected meter readings.
     * @param debugImage     An image belonging to the scan, or null.
     * @param metadata       Metadata of the scan.
     */
    void onScanReadings(MeterReadingView view, List<MeterReadingResult> results,
                        Bitmap debugImage, Metadata metadata);

    /**
     * Called, when the first meter reading detection event happened. This event can be
     * used to determine, when actual readings start.
     *
     * @param view The source meter reading view
     */
    void onFirstDetection(MeterReadingView view);
}
