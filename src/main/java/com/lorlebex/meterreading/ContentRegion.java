package com.lorlebex.meterreading;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Class representing a region containing the counter value.
 * <p>
 * This object describes a region within the meter device: its center, size and rotation angle, as well as the
 * recognized value and further information about the region.
 * </p>
 *
 * @see <a href="../../../readme.html">readme</a>
 */
public class ContentRegion
{
	/**
	 * Location of a region within the meter.
	 *
	 * @see <a href="../../../readme.html">readme</a>
	 */
	public enum Location
	{
		UNKNOWN(0), /**< No location. */
		TOP_OR_LEFT(1), /**< Region in the top or left part of the meter. */
		BOTTOM_OR_RIGHT(-1); /**< Region in the bottom or right part of the meter. */
		
		/**
		 * Inverse of getIntValue: 0, 1 and -1 are the only accepted values; anything else throws
		 * EnumConstantNotPresentException.
		 */
		public static Location locationFromInt(int val)
		{
			Location location;
			
			switch (val) 
			{
				case 0:
					location = Location.UNKNOWN;
					break;
				case 1:
					location = Location.TOP_OR_LEFT;
					break;
				case -1:
					location = Location.BOTTOM_OR_RIGHT;
					break;
				default:
					throw new EnumConstantNotPresentException(Location.class, String.valueOf(val));
			}
			
			return location;
		}
		
		public int getIntValue()
		{
			return this.intValue;
		}
		
		private Location(int i)
		{
			this.intValue = i;
		}
		
		private final int intValue;
	}
	
	// region getter
	/**
	 * Copies the four corner points of the region into the passed array. Missing points are created.
	 * @param[out] corners 	PointF[] array into which the locations of the four corners get copied. Must have a size of 4.
	 *
	 * @throws IllegalArgumentException <code>corners</code> array does not have size 4.
	 * @throws NullPointerException <code>corners</code> is <code>null</code>.
	 */
	public void copyCornersTo(PointF[] corners) throws NullPointerException, IllegalArgumentException
	{
		// A null array fails here with NullPointerException before the size check can throw.
		if (corners.length != 4)
		{
			throw new IllegalArgumentException("copyCornersTo() expects PointF array of size 4");
		}
		
		try
		{
			// The first attempt writes into the existing points; a null entry makes it throw, and
			// then every entry is replaced and filled again. Points already filled before the
			// failure are discarded, not reused.
			fillCorners(corners);
		}
		catch (NullPointerException ignored)
		{
			for (int i = 0; i < corners.length; i++)
			{
				corners[i] = new PointF();
			}
			fillCorners(corners);
		}
	}
	
	/**
	 * Copies the four corner points of the region into the passed array. Missing points are created.
	 * @param[out] corners 	Point[] array into which the locations of the four corners get copied. Must have a size of 4.
	 *
	 * @throws IllegalArgumentException <code>corners</code> array does not have size 4.
	 * @throws NullPointerException <code>corners</code> is <code>null</code>.
	 */
	public void copyCornersTo(Point[] corners) throws NullPointerException, IllegalArgumentException
	{
		if (corners.length != 4)
		{
			throw new IllegalArgumentException("copyCornersTo() expects Point array of size 4");
		}
		
		try
		{
			// Same fallback as the PointF version: if any entry is null, all four are replaced
			// with new Points.
			fillCorners(corners);
		}
		catch (NullPointerException ignored)
		{
			for (int i = 0; i < corners.length; i++)
			{
				corners[i] = new Point();
			}
			fillCorners(corners);
		}
	}
	// region getter end

    public float x;
    public float y;
    public float width;
    public float height;
	public float angle;
	public float confidence;
	public float sharpness;
    public String status;
    public String OBISCode;
    public String value;
    public String hint;
	public Location location;

	// region private functions
	private void fillCorners(PointF[] corners) throws NullPointerException
	{
		// angle is in degrees; e.g. 90 gives PI/2 radians, cos 0 and sin 1.
		double angleInRadians = Math.PI * this.angle / 180.0;
		final float halfCosAngle = (float) Math.cos(angleInRadians) * 0.5f;
		final float halfSinAngle = (float) Math.sin(angleInRadians) * 0.5f;
		// Corners 0 and 1 are the center offset by half the rotated width and height vectors. With
		// angle 0, center (10,10), width 4 and height 2, corner 0 is (8,11) and corner 1 is (8,9).
		corners[0].x = x - halfSinAngle * height - halfCosAngle * width;
		corners[0].y = y + halfCosAngle * height - halfSinAngle * width;
		corners[1].x = x + halfSinAngle * height - halfCosAngle * width;
		corners[1].y = y - halfCosAngle * height - halfSinAngle * width;
		// Corners 2 and 3 are the points opposite 0 and 1, mirrored through the center: 2*x minus
		// the corner's x.
		corners[2].x = 2 * x - corners[0].x;
		corners[2].y = 2 * y - corners[0].y;
		corners[3].x = 2 * x - corners[1].x;
		corners[3].y = 2 * y - corners[1].y;
	}
	
	private void fillCorners(Point[] corners) throws NullPointerException
	{
		double angleInRadians = Math.PI * this.angle / 180.0;
		final float halfCosAngle = (float) Math.cos(angleInRadians) * 0.5f;
		final float halfSinAngle = (float) Math.sin(angleInRadians) * 0.5f;
		// Rounding each corner separately means the integer corners may be off by one pixel from
		// the PointF result.
		corners[0].x = Math.round(x - halfSinAngle * height - halfCosAngle * width);
		corners[0].y = Math.round(y + halfCosAngle * height - halfSinAngle * width);
		corners[1].x = Math.round(x + halfSinAngle * height - halfCosAngle * width);
		corners[1].y = Math.round(y - halfCosAngle * height - halfSinAngle * width);
		// The mirroring uses the already rounded corners 0 and 1, so opposite corners stay exactly
		// symmetric around the unrounded center.
		corners[2].x = Math.round(2 * x - corners[0].x);
		corners[2].y = Math.round(2 * y - corners[0].y);
		corners[3].x = Math.round(2 * x - corners[1].x);
		corners[3].y = Math.round(2 * y - corners[1].y);
	}
	// region private functions end
}
