package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Interface for callbacks to scan recognized barcodes and QR codes.
 *
 * @see <a href="../../../readme.html">readme</a>
 */
public interface BarcodeReadingViewListener extends CameraViewListener
{
    /**
     * Called whenever one or more barcodes or QR codes are detected.
     * @param view      Reference to the view invoking this method
     * @param results   List of barcode results
     * @param captured  Bitmap of the captured preview image.
     * @param metadata  Metadata object associated with the callback
     */
    void onScanBarcodes(MeterReadingView view, List<BarcodeReadingResult> results, Bitmap captured, Metadata metadata);
}
