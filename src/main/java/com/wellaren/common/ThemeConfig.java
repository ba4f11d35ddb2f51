package com.wellaren.common;

/** The app's theme, from the app data: the primary background and the action bar colour. */
public final class ThemeConfig {
	public String PrimaryBgColor;
	public String ActionBarBgColor;

	public enum ThemeType {
		LIGHT, DARK
	}
}
