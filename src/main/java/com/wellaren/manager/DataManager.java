/*
 * Parses the bundled JSON asset once, in the constructor, into a ThemeConfig and a list of
 * Modules. Later calls only read these in-memory copies.
 */
package com.wellaren.manager;

import android.content.Context;

import com.wellaren.common.ThemeConfig;
import com.wellaren.data.Module;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's data, the theme and the modules, read from the app_data.json asset. */
public final class DataManager {
	private final List<Module> modules = new ArrayList<Module>();
	private final ThemeConfig theme = new ThemeConfig();

	public DataManager(Context context) {
		// The whole asset is read into one UTF-8 string before parsing.
		try (InputStream in = context.getAssets().open("app_data.json")) {
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONObject themeJson = data.getJSONObject("theme");
			// Required keys use get*, so a missing one throws JSONException and ends as
			// IllegalStateException.
			theme.PrimaryBgColor = themeJson.getString("PrimaryBgColor");
			theme.ActionBarBgColor = themeJson.getString("ActionBarBgColor");
			JSONArray moduleArray = data.getJSONArray("modules");
			for (int i = 0; i < moduleArray.length(); i++) {
				JSONObject json = moduleArray.getJSONObject(i);
				Module module = new Module();
				module.id = json.getLong("id");
				module.guid = json.getString("guid");
				module.type = json.getString("type");
				// An absent IsShowAd reads as false, and an absent web or forum object leaves that
				// field null.
				module.isShowAd = json.optBoolean("IsShowAd");
				JSONObject web = json.optJSONObject("web");
				if (web != null)
					module.web = new Web(web.getString("type"), web.getString("data"));
				JSONObject forum = json.optJSONObject("forum");
				if (forum != null)
					module.forumUrl = forum.getString("url");
				// The list keeps the JSON array order; MainActivity falls back to the first
				// module.
				modules.add(module);
			}
		} catch (IOException | JSONException ex) {
			throw new IllegalStateException("app_data.json can't be read", ex);
		}
	}

	public ThemeConfig getTheme() {
		return theme;
	}

	public List<Module> getModules() {
		// Returns the live list, not a copy.
		return modules;
	}

	public Module getModule(long id) {
		// A linear scan that returns the first match if ids repeat, and null when none matches.
		for (Module module : modules) {
			if (module.id == id)
				return module;
		}
		return null;
	}

	public Web getWeb(long id) {
		Module module = getModule(id);
		return module == null ? null : module.web;
	}
}
