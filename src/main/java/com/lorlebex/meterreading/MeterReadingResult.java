package com.lorlebex.meterreading;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of analyzing a meter reading.
 */
public class MeterReadingResult implements Parcelable {
    /** The meaning of the result */
    public enum Status {
        /** A full meter reading was found. */
        OK(0),
        /** A full meter reading was found but could not be read with the specified floating point precision. */
        OK_REDUCED_PRECISION(1),
        /** Only part of a meter reading was found. */
        PARTIAL_READING(-1),
        /** A meter was found but could not be read. */
        NO_OCR(-2),
        /** There was no meter in view. */
        NO_METER_FOUND(-3);


        private final int rawValue;

        Status(int rawValue) {
            this.rawValue = rawValue;
        }

        final int rawValue() {
            return this.rawValue;
        }

        /**
         * For internal use only. Get the internal value of this enumeration key.
         *
         * @return The internal value
         */
        public int getValue() {
            return this.rawValue();
        }

        /**
         * For internal use only. Get the enumeration key corresponding to the given internal value. If the provided
         * value is not known, an exception is thrown.
         *
         * @param value    The internal value
         * @return The enumeration key corresponding to the given value
         */
        static Status fromValue(int value) {
            // Every raw value is looked up in the declared constants; an unknown one throws
            // IllegalArgumentException instead of returning null.
            Status[] enumValues = Status.class.getEnumConstants();
            // Fast path: a non-negative raw value that equals its declaration index is found
            // directly. OK (0) and OK_REDUCED_PRECISION (1) match this way, while negative values
            // such as NO_METER_FOUND (-3) always take the linear scan below.
            if (value < enumValues.length && value >= 0) {
                Status enumValue = enumValues[value];
                // The index is only a guess, so the raw value is compared before returning;
                // reordering the constants would otherwise give a wrong status.
                if ( enumValue.rawValue == value ) return enumValue;
            }
            for (Status enumValue : enumValues) {
                if (enumValue.rawValue == value) return enumValue;
            }
            throw new IllegalArgumentException("No enum " + Status.class + " with value " + value);
        }
    };

    static {
        // Every native call below needs the libraries loaded, so loading happens once, when the
        // class is first used. The boolean result is ignored, so a failure shows up later as an
        // UnsatisfiedLinkError on the first native call.
        NativeLibraryHelper.loadNativeLibraries();
    }

    /**
     * A zero handle means there is no native object: it is never set and has already been
     * released.
     */
    private transient long nativeHandle = 0;
    /**
     * @exclude
     */
    protected transient boolean swigCMemOwn;

    /**
     * @exclude
     */
    private MeterReadingResult(long pointer, boolean memoryOwn) {
        this.swigCMemOwn = memoryOwn;
        this.nativeHandle = pointer;
    }

    /**
     * @exclude
     */
    private static long getPointer(MeterReadingResult obj) {
        // A null result is passed to native code as a zero handle.
        return (obj == null) ? 0 : obj.nativeHandle;
    }

    /**
     * The cleaned reading (meter value), possibly reduced to match a specific fixed point format.
     *
     * @param fractionDigits The number of digits after the decimal point.
     * @return The reading as a string
     */
    public String cleanReadingString(long fractionDigits) {
        return SwigJNI.MeterReadingResult_cleanReadingString__SWIG_1(this.nativeHandle, this, fractionDigits);
    }

    /**
     * The reading (meter value) as it was read with all characters that were not numbers stripped out.
     *
     * @return The reading as a string
     */
    public String cleanReadingString() {
        return SwigJNI.MeterReadingResult_cleanReadingString__SWIG_0(this.nativeHandle, this);
    }

    /**
     * The reading (meter value) as it was read.
     *
     * @param fractionDigits The number of digits after the decimal point.
     * @param removePadding Remove extra padding characters ("*" and ":")
     * @return The reading as a string
     */
    public String rawReadingString(long fractionDigits, boolean removePadding) {
        return SwigJNI.MeterReadingResult_rawReadingString__SWIG_1(this.nativeHandle, this, fractionDigits,removePadding);
    }

    /**
     * The reading (meter value) as it was read.
     *
     * @return The reading as a string
     */
    public String rawReadingString() {
        return SwigJNI.MeterReadingResult_rawReadingString__SWIG_0(this.nativeHandle, this);
    }

    /**
     * Information how much information was lost due to precision restrictions.
     *
     * @return How much precision was lost as a negative value. If no precision was lost, the return value is zero.
     */
    public long lostFractionPrecision() {
        return SwigJNI.MeterReadingResult_lostFractionPrecision(this.nativeHandle, this);
    }

    /**
     * The status of the meter reading. OK, if a complete reading was found.
     */
    public Status status() {
        // Throws IllegalArgumentException if native code returns a status value not declared in
        // Status.
        return Status.fromValue(SwigJNI.MeterReadingResult_status(this.nativeHandle, this));
    }

    /**
     * The OBIS code of the meter reading if it was found, an empty string otherwise.
     */
    public String OBISCode() {
        return SwigJNI.MeterReadingResult_OBISCode(this.nativeHandle, this);
    }

    /**
     * Deallocate this object. Remember to call this method if you created a copy of this object!
     * You must not access other object's methods after their release() method was called!
     */
    synchronized void release() {
        // Release runs at most once per handle; a second call, or a call through finalize after an
        // explicit release, does nothing.
        if (this.nativeHandle != 0) {
            // Only a result that owns its native memory deletes it. Clearing the flag before
            // deleting stops a second delete of the same handle.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                SwigJNI.delete_MeterReadingResult(this.nativeHandle);
            }
            this.nativeHandle = 0;
        }
    }

    /**
     * @exclude
     */
    MeterReadingResult(ContentRegion region) {
        // A region with zero width or height counts as incomplete, and null value or OBIS code
        // become empty strings before they cross into native code.
        this((region.width != 0 && region.height != 0), (region.value == null ? "" : region.value), (region.OBISCode != null ? (region.OBISCode) : ""));
    }

    private MeterReadingResult(boolean isComplete, String reading, String mappedOBISCode) {
        // Objects built here own their native memory and must be released, either explicitly or by
        // finalize.
        this(SwigJNI.new_MeterReadingResult(isComplete, reading, mappedOBISCode), true);
    }

    /**
     * Returns the result as a string which can be used to serialize this result.
     *
     * @return A string representation of this result.
     */
    String serialize() {
        return SwigJNI.MeterReadingResult_serialization(this.nativeHandle, this);
    }

    /**
     * Create a meter reading result from a serialized string.
     *
     * @param serialized A serialized string as returned by serialize()
     * @return An object of the class with the properties represented by the string.
     */
    static MeterReadingResult fromString(String serialized) {
        // The deserialized native object is owned by the new wrapper, so parcel round-trips create
        // independently freed copies.
        return new MeterReadingResult(SwigJNI.MeterReadingResult_deserializeFromString(serialized), true);
    }

    /**
     * Check if this result equals another one.
     *
     * @param other Another meter reading result.
     * @return true, if all corresponding properties are the same, false if not.
     */
    boolean isEqualTo(MeterReadingResult other) {
        // The Java objects are passed along with their handles, so they stay reachable for the
        // duration of the native call.
        return SwigJNI.MeterReadingResult_operator_isEqual(this.nativeHandle, this, MeterReadingResult.getPointer(other), other);
    }

    /**
     * A human readable description of the result, consisting of the raw reading string, the OBIS code if available and
     * the status.
     *
     * @return A human readable description of the result, consisting of the raw reading string, the OBIS code if
     *    available and the status.
     */
    @Override
    public String toString() {
        String readingDesc = rawReadingString();
        // OBISCode() is called twice, and each call crosses into native code.
        if (OBISCode().length() > 0) readingDesc += " (OBIS " + OBISCode() + ")";
        return String.format("<%s> Raw reading: %s, status: %s", this.getClass().toString(), readingDesc, status().toString());
    }


    @Override
    public int hashCode() {
        // The hash uses only the raw reading, so results that are equal by isEqualTo also hash
        // equally as long as equality covers the raw reading.
        return rawReadingString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MeterReadingResult) {
            return isEqualTo((MeterReadingResult) obj);
        }
        return false;
    }

    @Override
    protected void finalize() {
        // Frees native memory owned by results the caller never released. Because release is
        // synchronized, it does not race with an explicit release.
        release();
    }
    
    /**
     * @exclude
     */
    public static final Creator<MeterReadingResult> CREATOR = new Creator<MeterReadingResult>() {
        @Override
        public MeterReadingResult createFromParcel(Parcel in) {
            // The parcel holds a single string written by writeToParcel; reading it in any other
            // order would break the round-trip.
            return MeterReadingResult.fromString(in.readString());
        }

        @Override
        public MeterReadingResult[] newArray(int size) {
            return new MeterReadingResult[size];
        }
    };

    /**
     * @exclude
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @exclude
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The result is flattened to its serialized string, so only the state that serialize
        // captures survives parceling.
        dest.writeString(serialize());
    }

}
