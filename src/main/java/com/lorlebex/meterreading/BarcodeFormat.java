package com.lorlebex.meterreading;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Enum identifying possible barcode formats available for scanning.
 * In order to get the String representation of a barcode format use the function
 * {@link BarcodeFormat#getStringValue()}. The function {@link #barcodeFormatFromString(String)} may be used to parse
 * the String representation of a barcode format (case-insensitive).
 *
 * @see <a href="../../../readme.html">readme</a>
 */
public enum BarcodeFormat implements Parcelable
{
	/**
	 * Each constant carries the exact lowercase string that barcodeFormatFromString matches, so
	 * adding a format means adding a case there too.
	 */
	AZTEC("aztec"),
	CODE_128("code_128"),
	CODE_39("code_39"),
	CODE_93("code_93"),
	DATA_MATRIX("data_matrix"),
	EAN_13("ean_13"),
	EAN_8("ean_8"),
	ITF("itf"),
	QR_CODE("qr_code"),
	UPC_E("upc_e"),
	PDF417("pdf_417");
	
	
	/** @return Returns String representation of the barcode format. */
	public String getStringValue()
	{
	    return stringValue;
	}
	
	/**
     * Parses String representation of a barcode format.
     *
     * @param barcodeFormatString String representation of the barcode format.
     *
     * @return Returns the barcode format corresponding to the parsed String
     * @throws EnumConstantNotPresentException Thrown if the barcode format is unknown.
     */
	public static BarcodeFormat barcodeFormatFromString(String barcodeFormatString) throws EnumConstantNotPresentException
	{
        // Locale.ROOT keeps case folding independent of the device language, so "QR_CODE" maps to
        // qr_code under every locale. A null argument throws NullPointerException here, before the
        // switch.
        switch (barcodeFormatString.toLowerCase(Locale.ROOT))
        {
            case "aztec":
                return BarcodeFormat.AZTEC;
            case "code_128":
                return BarcodeFormat.CODE_128;
            case "code_39":
                return BarcodeFormat.CODE_39;
            case "code_93":
                return BarcodeFormat.CODE_93;
            case "data_matrix":
                return BarcodeFormat.DATA_MATRIX;
            case "ean_13":
                return BarcodeFormat.EAN_13;
            case "ean_8":
                return BarcodeFormat.EAN_8;
            case "itf":
                return BarcodeFormat.ITF;
            case "qr_code":
                return BarcodeFormat.QR_CODE;
            case "upc_e":
                return BarcodeFormat.UPC_E;
            case "pdf_417":
                return BarcodeFormat.PDF417;
            default:
                // The exception carries the caller's original spelling, not the lowercased form.
                throw new EnumConstantNotPresentException(BarcodeFormat.class, barcodeFormatString);
        }
	}
	
	/** @hide */
	@Override public int describeContents()
	{
		return 0;
	}
	
	/** @hide */
	@Override public void writeToParcel(Parcel dest, int flags)
	{
		// Only the ordinal is written; reading it back depends on the constant order staying the
		// same on both sides.
		dest.writeInt(this.ordinal());
	}
	
	/** @hide */
	public static final Creator<BarcodeFormat> CREATOR = new Creator<BarcodeFormat>() {
		@Override public BarcodeFormat createFromParcel(Parcel in)
		{
			return BarcodeFormat.values()[in.readInt()];
		}
		
		@Override public BarcodeFormat[] newArray(int size)
		{
			return new BarcodeFormat[size];
		}
	};
	
	private final String stringValue; /**< String representation of the barcode format */
	
	private BarcodeFormat(String stringValue)
	{
		this.stringValue = stringValue;
	}

}
