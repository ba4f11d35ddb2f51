package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {
	/** -1 for a dark colour, 1 for a light one, by perceived brightness. */
	public static int getBrightnessLevel(int color) {
		int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return brightness < 128 ? -1 : 1;
	}

	/** White on a dark colour, black on a light one. */
	public static int getContrastColor(int color) {
		return getBrightnessLevel(color) == -1 ? Color.WHITE : Color.BLACK;
	}
}
