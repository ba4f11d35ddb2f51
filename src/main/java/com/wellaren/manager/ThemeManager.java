package com.wellaren.manager;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import com.wellaren.common.ThemeConfig;
import com.wellaren.helper.ErrorLogger;

public final class ThemeManager {
	public ThemeConfig theme;

	public ThemeManager(ThemeConfig theme) {
		this.theme = theme;
	}

	/** DARK exactly when PrimaryBgColor is "DARK". */
	public ThemeConfig.ThemeType getThemeType() {
		return "DARK".equals(theme.PrimaryBgColor) ? ThemeConfig.ThemeType.DARK : ThemeConfig.ThemeType.LIGHT;
	}

	/** Colours the action bar with the theme's ActionBarBgColor; a malformed colour is logged and the bar keeps its own. */
	public void applyTo(ActionBar actionBar) {
		try {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(theme.ActionBarBgColor)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
