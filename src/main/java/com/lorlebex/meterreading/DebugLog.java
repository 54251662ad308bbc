package com.lorlebex.meterreading;

final class DebugLog {
    // Logging is disabled; all methods are no-ops.
    static void log(String tag, String message) {
    }
    /**
     * Callers still build their message strings; only the output is dropped.
     */
    static void logWarning(String tag, String message) {
    }
    static void logDebug(String tag, String message) {
    }
    static void logException(String tag, String message, Exception e) {
    }
}
