/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.Image), whose Android-only native library
 * is not served for this machine: a grey ("Y800") image with its crop rectangle.
 */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;
	int cropX, cropY, cropWidth, cropHeight;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
		setCrop(0, 0, width, height);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setCrop(int x, int y, int width, int height) {
		cropX = x;
		cropY = y;
		cropWidth = width;
		cropHeight = height;
	}
}
