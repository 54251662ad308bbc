/*
 * Measures seconds elapsed since a marked or backdated start; before any start, or after reset, it
 * reports 0.
 */
package com.lorlebex.meterreading;

class FocusTimer
{
	private boolean started = false;
	private long startNanos = 0;

	void rewindBy(double seconds) {
		// Truncated to whole microseconds before scaling to nanoseconds.
		startNanos = System.nanoTime() - ((long)(seconds * 1_000_000)) * 1000;
		started = true;
	}

	boolean isStarted() {
		return started;
	}

	void markStart() {
		startNanos = System.nanoTime();
		started = true;
	}

	void reset() {
		startNanos = 0;
		started = false;
	}

	double getElapsedSeconds() {
		if(!isStarted())
			return 0;
		else
			return (System.nanoTime() - startNanos) / 1e9;
	}
}
