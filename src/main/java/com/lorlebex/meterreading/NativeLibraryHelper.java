package com.lorlebex.meterreading;

import android.util.Log;

/**
 * Helper class that loads the required native libraries.
 */
final class NativeLibraryHelper {

    private static final String TAG = NativeLibraryHelper.class.getCanonicalName();

    /**
     * Loads the required native libraries if possible.
     *
     * @return true, if the initialization was successful.
     */
    static boolean loadNativeLibraries() {
        boolean good = true;
        try {
            // The shared C++ runtime must be loaded before any library that links against it.
            System.loadLibrary("c++_shared");
            System.loadLibrary("neon-checker");
            // NEON support is checked before the main library is loaded, so unsupported CPUs fail
            // cleanly and never load code that needs NEON.
            good = NativeLibraryHelper.isNeonSupported();
        } catch ( UnsatisfiedLinkError e ) {
            Log.e(TAG, "MeterReading is not supported on this architecture", e);
            good = false;
        }
        // Covers both a missing checker library and a CPU without NEON; in either case the main
        // library is never loaded.
        if ( !good ) {
            Log.e(TAG, "MeterReading is not supported on this architecture as NEON is not available.");
            return false;
        }
        try {
            // Loading an already loaded library again is a no-op, so repeating this call is
            // harmless.
            System.loadLibrary("c++_shared");
            System.loadLibrary("meterreading");
        } catch ( UnsatisfiedLinkError e ) {
            Log.e(TAG, "MeterReading is not supported on this architecture", e);
            good = false;
        }
        return good;
    }

    /**
     * Checks whether the CPU supports NEON. Implemented by the 'neon-checker' native library.
     */
    private static native boolean isNeonSupported();

}
