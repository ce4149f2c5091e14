package me.pelberen.messanger.shared;

import android.util.DisplayMetrics;

public class Helper {

	/**
	 * Converts a given value in dp to pixel
	 * @param dp the dp to convert into pixel
	 * @param metrics the display metrics providing the screen density
	 * @return the value in pixel
	 */
	public static int convertDpToPixel(float dp, DisplayMetrics metrics) {
	    // DENSITY_DEFAULT is 160 dpi, so 10 dp at 320 dpi gives 20 px; the cast truncates any
	    // fraction.
	    float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	    return (int)px;
	}
}
