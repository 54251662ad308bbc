package com.lorlebex.meterreading;

/**
 * Barcode reading result consisting of the barcode format and its string value.
 *
 * @see <a href="../../../readme.html">readme</a>
 */
public class BarcodeReadingResult
{
	public final BarcodeFormat barcodeFormat; /**< Barcode format of the barcode/QR code. */
	public final String value; /**< String value of the barcode/QR code */
	
	/**
	 * Package-private, so results are only created inside this package; neither field is checked
	 * for null.
	 */
	BarcodeReadingResult(BarcodeFormat barcodeFormat, String value)
	{
		this.barcodeFormat = barcodeFormat;
		this.value = value;
	}
}
