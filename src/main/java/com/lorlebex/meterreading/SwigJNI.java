/*
 * Native entry points for MeterReadingResult. Each accessor takes the object's native handle
 * together with the Java object itself. The constructor and deserializer return a new handle as a
 * long, which MeterReadingResult owns and frees through delete_MeterReadingResult in release.
 */
package com.lorlebex.meterreading;

class SwigJNI {
    public final static native long new_MeterReadingResult(boolean jarg1, String jarg2, String jarg3);
    public final static native long MeterReadingResult_deserializeFromString(String jarg1_);
    public final static native String MeterReadingResult_serialization(long jarg1, MeterReadingResult jarg1_);
    public final static native boolean MeterReadingResult_operator_isEqual(long jarg1, MeterReadingResult jarg1_, long jarg2, MeterReadingResult jarg2_);
    public final static native String MeterReadingResult_cleanReadingString__SWIG_0(long jarg1, MeterReadingResult jarg1_);
    public final static native String MeterReadingResult_cleanReadingString__SWIG_1(long jarg1, MeterReadingResult jarg1_, long jarg2);
    public final static native String MeterReadingResult_rawReadingString__SWIG_0(long jarg1, MeterReadingResult jarg1_);
    public final static native String MeterReadingResult_rawReadingString__SWIG_1(long jarg1, MeterReadingResult jarg1_, long jarg2, boolean jarg3);
    public final static native long MeterReadingResult_lostFractionPrecision(long jarg1, MeterReadingResult jarg1_);
    /**
     * Returns the raw status value that Status.fromValue maps, throwing for values it does not
     * know.
     */
    public final static native int MeterReadingResult_status(long jarg1, MeterReadingResult jarg1_);
    public final static native String MeterReadingResult_OBISCode(long jarg1, MeterReadingResult jarg1_);
    public final static native void delete_MeterReadingResult(long jarg1);

}
