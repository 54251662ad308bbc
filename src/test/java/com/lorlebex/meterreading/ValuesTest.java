/*
 * Checks the SDK's value helpers. Barcode formats, meter appearances and region locations must be
 * parsed from strings and ints, and a content region's corners copied into float and integer point
 * arrays. It also checks meter configuration validation and the architecture checks of the view,
 * fragment and activity.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
    @Test
    public void stringsAndNumbersAreParsed() {
        // Mixed case and an underscore inside the number are both accepted, while the short "qr"
        // fails with EnumConstantNotPresentException, not with the IllegalArgumentException of
        // Enum.valueOf.
        assertEquals(BarcodeFormat.QR_CODE, BarcodeFormat.barcodeFormatFromString("QR_code"));
        assertEquals(BarcodeFormat.PDF417, BarcodeFormat.barcodeFormatFromString("pdf_417"));
        assertThrows(EnumConstantNotPresentException.class, () -> BarcodeFormat.barcodeFormatFromString("qr"));
        assertEquals(MeterAppearance.LCD_EDL21, MeterAppearance.meterAppearanceFromString("lcd_edl21"));
        assertEquals(MeterAppearance.INVALID, MeterAppearance.meterAppearanceFromString("invalid"));
        // "LCD" is refused although the constant MeterAppearance.LCD exists, while lower-case
        // "lcd_edl21" is accepted.
        assertThrows(EnumConstantNotPresentException.class, () -> MeterAppearance.meterAppearanceFromString("LCD"));
        // -1 maps to BOTTOM_OR_RIGHT, and 2 lies outside the accepted values.
        assertEquals(ContentRegion.Location.BOTTOM_OR_RIGHT, ContentRegion.Location.locationFromInt(-1));
        assertThrows(EnumConstantNotPresentException.class, () -> ContentRegion.Location.locationFromInt(2));
    }

    @Test
    public void cornersAreCopiedAndMissingPointsCreated() {
        ContentRegion region = new ContentRegion();
        region.x = 10;
        region.y = 10;
        region.width = 4;
        region.height = 2;
        // The array starts as four nulls, and the copy must fill it with new points.
        PointF[] corners = new PointF[4];
        region.copyCornersTo(corners);
        // With width 4 and height 2, the expected corners put (10, 10) in the middle: 8 and 12 are
        // 10 minus and plus 2, and 11 and 9 are 10 plus and minus 1.
        assertEquals(new PointF(8, 11), corners[0]);
        assertEquals(new PointF(12, 9), corners[2]);
        // After a 90-degree turn the first corner is expected at (9, 8), written into integer
        // Points that are already in the array.
        region.angle = 90;
        Point[] points = { new Point(), new Point(), new Point(), new Point() };
        region.copyCornersTo(points);
        assertEquals(new Point(9, 8), points[0]);
        // An array of three elements is refused, since a region has four corners.
        assertThrows(IllegalArgumentException.class, () -> region.copyCornersTo(new PointF[3]));
    }

    @Test
    public void meterConfigurationsAreChecked() {
        // With the INVALID appearance, a second argument of 0 passes, while 1 with a last argument
        // of 0 fails.
        assertTrue(MeterReadingView.isMeterConfigurationValid(MeterAppearance.INVALID, 0, 5, 2));
        assertFalse(MeterReadingView.isMeterConfigurationValid(MeterAppearance.INVALID, 1, 5, 0));
        assertTrue(MeterReadingView.isMeterConfigurationValid(MeterAppearance.MECHANICAL_BLACK, 1, 5, 2));
        // The AUTOMATIC and INVALID markers are accepted as arguments for LCD.
        assertTrue(MeterReadingView.isMeterConfigurationValid(MeterAppearance.LCD, MeterReadingView.AUTOMATIC,
                MeterReadingView.INVALID, MeterReadingView.AUTOMATIC));
        assertFalse(MeterReadingView.isMeterConfigurationValid(MeterAppearance.MECHANICAL_BLACK, 1, 0, 0));
        assertFalse(MeterReadingView.isMeterConfigurationValid(MeterAppearance.MECHANICAL_BLACK, MeterReadingView.INVALID, 5, 0));
    }

    @Test
    public void architectureIsSupported() {
        // Under Robolectric's host JVM, all three classes report the architecture as supported.
        assertTrue(MeterReadingView.isArchitectureSupported());
        assertTrue(MeterReadingFragment.isArchitectureSupported());
        assertTrue(MeterReadingActivity.isArchitectureSupported());
    }
}
