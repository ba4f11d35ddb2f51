/*
 * Builds the managers once at start-up in dependency order and exposes them as public fields,
 * which screens reach by casting getApplicationContext. Every started screen is given a new-task
 * flag.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebSettings;

import com.wellaren.manager.AnalyticsManager;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.FileManager;
import com.wellaren.manager.ForumRepository;
import com.wellaren.manager.MediaPlayerManager;
import com.wellaren.manager.ModuleConfigManager;
import com.wellaren.manager.Preferences;
import com.wellaren.manager.ThemeManager;

/** The application: creates every manager once; screens read them from its fields. */
public class ApplicationContext extends Application {
	public String userAgent;
	public DataManager dataManager;
	public ThemeManager themeManager;
	public ModuleConfigManager moduleConfigManager;
	public AnalyticsManager analyticsManager;
	public FileManager fileManager;
	public Preferences preferences;
	public MediaPlayerManager mediaPlayerManager;
	public ForumRepository forumRepository;
	public CredentialStore credentials;

	@Override
	public void onCreate() {
		super.onCreate();
		// WebView's default user agent with " WellaRen" appended.
		userAgent = WebSettings.getDefaultUserAgent(this) + " WellaRen";
		// Built first because the theme, module config and forum repository all read from it. Its
		// constructor throws IllegalStateException when app_data.json can't be read, so a bad
		// asset stops the app here.
		dataManager = new DataManager(this);
		themeManager = new ThemeManager(dataManager.getTheme());
		moduleConfigManager = new ModuleConfigManager(dataManager);
		analyticsManager = new AnalyticsManager();
		fileManager = new FileManager();
		preferences = new Preferences(this);
		mediaPlayerManager = new MediaPlayerManager();
		forumRepository = new ForumRepository(dataManager);
		credentials = new CredentialStore(this);
	}

	/** Screens are started from this context, outside any activity, so each starts a task. */
	@Override
	public void startActivity(Intent intent) {
		// addFlags changes the given intent and returns it.
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
