package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Interface for callbacks to scan recognized barcodes and QR codes.
 *
 * @see MeterReadingFragment
 * @see <a href="../../../readme.html">readme</a>
 */
public interface BarcodeReadingListener extends CameraListener
{
	/**
	 * Called whenever one or more barcodes or QR codes are detected.
	 * @param fragment 		Reference to the fragment invoking this method.
	 * @param results		List of barcode results.
	 * @param captured  	Bitmap of the captured preview image.
	 * @param metadata		Metadata object associated with the callback.
	 */
	void onScanBarcodes(MeterReadingFragment fragment, List<BarcodeReadingResult> results, Bitmap captured, Metadata metadata);
}
