/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.Symbol), whose Android-only native library
 * is not served for this machine: one decoded code, as ImageScanner reports it.
 */
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

public class Symbol {
	public static final int NONE = 0;
	public static final int EAN8 = 8;
	public static final int UPCE = 9;
	public static final int UPCA = 12;
	public static final int EAN13 = 13;
	public static final int I25 = 25;
	public static final int CODE39 = 39;
	public static final int PDF417 = 57;
	public static final int QRCODE = 64;
	public static final int CODE93 = 93;
	public static final int CODE128 = 128;

	private final int type;
	private final String data;
	private final int quality;
	private final int[] bounds;

	Symbol(int type, String data, int quality, int[] bounds) {
		this.type = type;
		this.data = data;
		this.quality = quality;
		this.bounds = bounds;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public byte[] getDataBytes() {
		return data.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * In this stub this is the count of ZXing result points, unlike ZBar's relative confidence
	 * value.
	 */
	public int getQuality() {
		return quality;
	}

	/** x, y, width and height of the code in image coordinates. */
	public int[] getBounds() {
		return bounds;
	}
}
