package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Meter reading callback interface to receive results as well as first detection events.
 */
public interface MeterReadingListener extends CameraListener {
    /**
        This callback is triggered on the first detection.
     */
    void onFirstDetection(MeterReadingFragment meterReadingFragment);

    /**
        Receives the meter reading results for the current image frame.
     */
    void onScanReadings(MeterReadingFragment meterReadingFragment,
                        List<MeterReadingResult> meterReadingResults,
                        Bitmap image,
                        Metadata metadata);
}
