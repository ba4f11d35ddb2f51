package com.wellaren.manager;

import com.wellaren.common.ThemeConfig;

public final class ThemeManager {
	public ThemeConfig theme;

	public ThemeManager(ThemeConfig theme) {
		this.theme = theme;
	}

	/** DARK exactly when PrimaryBgColor is "DARK". */
	public ThemeConfig.ThemeType getThemeType() {
		return "DARK".equals(theme.PrimaryBgColor) ? ThemeConfig.ThemeType.DARK : ThemeConfig.ThemeType.LIGHT;
	}
}
