package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LanguageHelper {
	/** The Accept-Language value for the context's locale, e.g. "en-US,en;q=0.9". */
	public static String getAcceptLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		if (locale.getCountry().isEmpty())
			return locale.getLanguage();
		return locale.toLanguageTag() + "," + locale.getLanguage() + ";q=0.9";
	}
}
