package com.lorlebex.meterreading;

/**
 * The mode which should be used when visualizing a meter reading.
 */
public enum VisualizationMode {
  /**
   * A rectangle around the counters.
   */
  Rectangle,
  /**
   * A line next to the counters.
   */
  Line,
  /**
   * A cross on top of the counters.
   */
  Cross,
  /**
   * A bracket next to the counters.
   */
  Bracket,
  /**
   * Brackets left and right of the counters.
   */
  EnclosingBrackets,
  /**
   * A circle on top of the counters.
   */
  Circle,
  /**
   * A pixoculus on top of the counters.
   */
  Pixoculus,
  /**
   * Do not visualize the readings at all.
   */
  None
}
