package com.lorlebex.meterreading;

import android.view.View;

/**
 * Static utility class for converting between dp and px screen coordinates.
 */
final class DensityUtils {

    /**
     * Converts the specified pixel value to a device-independent pixel (DP) value using the display density of the specified
     * view. <code>1 dp == 1 px</code> on devices whose screens are in the <i>mdpi</i> density range.
     *
     * @param view to determine the display density from.
     * @param px   to convert to dp.
     * @return px value as a dp value.
     */
    static float pxToDp(final View view, final float px) {

        // Density is the scale factor relative to mdpi. For example, 30 px at density 2.0 gives 15
        // dp.
        float scale = view.getResources().getDisplayMetrics().density;
        return px / scale;
    }

    /**
     * Converts the specified device-independent pixel (DP) value to an absolute pixel value. <code>1 dp == 1 px</code> on devices
     * whose screens are in the <i>mdpi</i> density range.
     *
     * @param view to determine the display density from.
     * @param dp   to convert to px.
     * @return dp value as a px value, possibly with a fractional part.
     */
    static float dpToPx(final View view, final float dp) {

        // The result is not rounded. For example, 2 dp at density 2.625 gives 5.25 px.
        float scale = view.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Converts the specified DP value to a rounded absolute pixel value. Calling this method is equivalent to
     * <code>(int) (DensityUtils.dpToPx(view, value) + 0.5f)</code>.
     *
     * @param view     to determine the display density from.
     * @param dp       to convert to px.
     * @return dp value as a px value rounded to the nearest pixel.
     */
    static int dpToPxRounded(final View view, final int dp) {

        // Adding 0.5 before truncating rounds to nearest only for non-negative values. For
        // example, 30 dp at density 2.625 gives 78.75, which becomes 79.
        return (int) (DensityUtils.dpToPx(view, dp) + 0.5f);
    }
}
