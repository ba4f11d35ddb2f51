/*
 * Checks how the web fragment in MainActivity routes links, starts downloads and hands picked
 * files to the page. Before each test, open() launches MainActivity on the LINK module and keeps
 * the controller, activity, WebView and its shadow. follow() marks a page as finished, offers a
 * URL to shouldOverrideUrlLoading and returns the next activity the app started, so each link's
 * route is read from the intent it produced. Downloads are read from the shadow DownloadManager's
 * recorded requests, and a file pick goes out as a chooser started for a result that the test
 * delivers back.
 */
package com.wellaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.designboom.rss.reader.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.manager.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class WebLinksTest extends AppTestBase {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView web;

	@Before
	public void open() {
		controller = launch(MainActivity.class, LINK);
		activity = controller.get();
		webView = activity.findViewById(R.id.web);
		web = shadowOf(webView);
	}

	/** Follows a link from a page that has finished loading; gives the screen it opened. */
	private Intent follow(String url) {
		WebViewClient client = web.getWebViewClient();
		client.onPageFinished(webView, "https://example.org/");
		client.shouldOverrideUrlLoading(webView, url);
		// Gives null when the link started no activity.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static void assertView(String uri, Intent intent) {
		assertEquals(Uri.parse(uri), intent.getData());
	}

	/**
	 * A null url passes only when the intent has no URL extra.
	 */
	private static void assertScreen(Class<?> type, String url, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("URL"));
	}

	@Test
	public void routesEachKindOfLinkToItsScreen() {
		// Feeds, share intents and store links open as a plain view of the same URI.
		assertView("https://example.org/latest.rss", follow("https://example.org/latest.rss"));
		assertView("https://twitter.com/intent/tweet?url=x", follow("https://twitter.com/intent/tweet?url=x"));
		assertView("market://details?id=org.example", follow("market://details?id=org.example"));
		// The app's wellaren.youtube scheme becomes a vnd.youtube view carrying the id as
		// VIDEO_ID.
		Intent youtube = follow("wellaren.youtube:abc123");
		assertView("vnd.youtube:abc123", youtube);
		assertEquals("abc123", youtube.getStringExtra("VIDEO_ID"));
		assertScreen(ExoMediaPlayerActivity.class, "http://example.org/v.m3u8", follow("wellaren.video:http://example.org/v.m3u8"));
		// Registers a 1000 ms duration for the mp3 so the shadow media player can prepare it; the
		// audio link then opens the media player with the URL as title and isVideo false.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.org/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertScreen(MediaPlayerActivity.class, null, follow("wellaren.audio:http://example.org/a.mp3"));
		assertEquals("http://example.org/a.mp3", app().mediaPlayerManager.title);
		assertFalse(app().mediaPlayerManager.isVideo);
		assertScreen(WebBrowserActivity.class, "http:///www.example.org", follow("http://wellaren_base/www.example.org"));
		// A wtai make-call link becomes a view of tel: with the number, while tel: dials and
		// mailto: sends.
		Intent call = follow("wtai://wp/mc;5551234");
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertView("tel:5551234", call);
		assertEquals(Intent.ACTION_DIAL, follow("tel:5551234").getAction());
		assertEquals(Intent.ACTION_SENDTO, follow("mailto:team@example.org").getAction());
		assertView("market://search?q=pname:org.example.scanner",
				follow("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end"));
		// An mp4 link goes to WebActionActivity, and an ordinary page opens in WebBrowserActivity.
		assertScreen(WebActionActivity.class, "https://example.org/clip.mp4", follow("https://example.org/clip.mp4"));
		assertScreen(WebBrowserActivity.class, "https://example.org/page.html", follow("https://example.org/page.html"));
	}

	@Test
	public void followsALinkAgainAfterGoingBackFromThePageItLoaded() {
		String link = "https://example.org/page.html";
		follow(link);
		// After pausing and resuming, offering the same link loads it inside the WebView rather
		// than opening a screen.
		controller.pause().resume();
		web.getWebViewClient().shouldOverrideUrlLoading(webView, link);
		assertEquals(link, web.getLastLoadedUrl());
		web.getWebViewClient().onPageFinished(webView, link);
		// After going back from that page, following the link again opens the browser screen once
		// more.
		webView.goBack();
		assertScreen(WebBrowserActivity.class, link, follow(link));
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void downloadsToTheDownloadFolderOnlyWithTheStoragePermission() {
		// Without WRITE_EXTERNAL_STORAGE nothing is queued and the permission is requested with
		// code 123.
		web.getDownloadListener().onDownloadStart("https://example.org/files/report.pdf", "agent", null,
				"application/pdf", 100);
		assertEquals(0, downloads().getRequestCount());
		assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission and Wi-Fi-only set, the request targets the download folder, allows
		// only Wi-Fi and toasts the file name.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Preferences.DOWNLOAD_WIFI_ONLY, true).commit();
		web.getDownloadListener().onDownloadStart("https://example.org/files/report.pdf", "agent", null,
				"application/pdf", 100);
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
		assertEquals(app().fileManager.getDownloadFileUri("report.pdf"), request.getDestination());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
		assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Preferences.DOWNLOAD_WIFI_ONLY, false).commit();
		// A .pdf link followed from a page is downloaded too; with Wi-Fi-only off both Wi-Fi and
		// mobile are allowed.
		follow("https://example.org/files/manual.pdf");
		request = shadowOf(downloads().getRequest(1));
		assertEquals("manual.pdf", request.getTitle());
		assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
				request.getAllowedNetworkTypes());
	}

	@Test
	public void givesThePageThePickedFileOrNullWhenThePickIsCancelled() {
		// A one-element array lets the callback lambda keep what the page receives.
		Uri[][] received = new Uri[1][];
		ValueCallback<Uri[]> callback = value -> received[0] = value;
		web.getWebChromeClient().onShowFileChooser(webView, callback, null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser wraps an ACTION_GET_CONTENT intent as its EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.fromFile(new File("/sdcard/Download/photo.jpg"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, received[0]);

		web.getWebChromeClient().onShowFileChooser(webView, callback, null);
		// A cancelled pick hands the callback null.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertNull(received[0]);
	}
}
