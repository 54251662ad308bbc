/*
 * Checks MeterReadingResult as built from a ContentRegion: how the read text maps to a status, how
 * the raw and clean strings are cut to a number of fraction digits, and that a Parcel round trip
 * keeps equality, hash code, the OBIS code and the toString form.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingResultTest {
    /**
     * Builds a square region of the given side with the given text. A zero size with a null value
     * stands for nothing found.
     */
    private static MeterReadingResult result(String value, float size) {
        ContentRegion region = new ContentRegion();
        region.value = value;
        region.width = size;
        region.height = size;
        return new MeterReadingResult(region);
    }

    @Test
    public void statusFollowsWhatWasRead() {
        // '*' marks an unread digit. In the last fraction place it lowers precision. Inside the
        // integer part it makes the reading partial. Empty text means the meter was found but not
        // read.
        assertEquals(MeterReadingResult.Status.OK, result("04721.25", 10).status());
        assertEquals(MeterReadingResult.Status.OK_REDUCED_PRECISION, result("04721.2*", 10).status());
        assertEquals(MeterReadingResult.Status.PARTIAL_READING, result("04*21", 10).status());
        assertEquals(MeterReadingResult.Status.NO_OCR, result("", 10).status());
        assertEquals(MeterReadingResult.Status.NO_METER_FOUND, result(null, 0).status());
    }

    @Test
    public void fractionDigitsAndPaddingAreApplied() {
        // rawReadingString() returns the text unchanged. With a digit count it keeps that many
        // fraction digits. Passing true also drops the '*' and ':' marks, so "*0472:1.25*" with 1
        // gives "04721.2", while false keeps the marks.
        MeterReadingResult result = result("*0472:1.25*", 10);
        assertEquals("*0472:1.25*", result.rawReadingString());
        assertEquals("04721.2", result.rawReadingString(1, true));
        assertEquals("*0472:1.2", result.rawReadingString(1, false));
        assertEquals("04721", result.rawReadingString(0, true));
        // The clean string also removes the decimal point when no digit count is given: "0472125".
        assertEquals("0472125", result.cleanReadingString());
        assertEquals("04721.2", result.cleanReadingString(1));
        assertEquals("04721", result.cleanReadingString(0));
        // This result gives -1 and the fully read "04721.25" gives 0.
        assertEquals(-1, result.lostFractionPrecision());
        assertEquals(0, result("04721.25", 10).lostFractionPrecision());
    }

    @Test
    public void parcelRoundTripKeepsTheResult() {
        ContentRegion region = new ContentRegion();
        region.value = "123.4";
        region.width = region.height = 5;
        region.OBISCode = "1.8.0";
        MeterReadingResult result = new MeterReadingResult(region);
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MeterReadingResult copy = MeterReadingResult.CREATOR.createFromParcel(parcel);
        assertNotSame(result, copy);
        // The copy is a new object that is equal and has the same hash code.
        assertEquals(result, copy);
        assertEquals(result.hashCode(), copy.hashCode());
        assertEquals("1.8.0", copy.OBISCode());
        assertTrue(copy.toString().contains("Raw reading: 123.4 (OBIS 1.8.0), status: OK"));
        // A result without the OBIS code is not equal, and neither is one with a different value.
        assertNotEquals(result, result("123.4", 5));
        assertNotEquals(result, result("123.5", 5));
        // fromString rejects text that is not in the result's string form.
        assertThrows(IllegalArgumentException.class, () -> MeterReadingResult.fromString("not a result"));
    }
}
