/*
 * Tests the web fragment inside MainActivity: how it loads link and HTML modules, which menu
 * actions it shows and runs, the error page, the progress bar, the script bridge, the ad banner,
 * restore on recreation and reloads after logging in or out of the comment service. open()
 * launches MainActivity for a module id and returns the WebView's shadow; tests then fire
 * WebViewClient and WebChromeClient callbacks by hand to act out a page's lifecycle. menu() builds
 * a fresh menu and runs both create and prepare on it each time, so the visibility and icons read
 * back follow the fragment's current state and theme.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.designboom.rss.reader.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebFragmentTest extends AppTestBase {
	private MainActivity activity;
	private WebView webView;

	private ShadowWebView open(long moduleId) {
		activity = launch(MainActivity.class, moduleId).get();
		webView = activity.findViewById(R.id.web);
		return shadowOf(webView);
	}

	private WebFragment fragment() {
		// Assumes the web fragment is the first fragment the activity's manager holds.
		return (WebFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	private Menu menu() {
		Menu menu = new MenuBuilder(activity);
		fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
		fragment().onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		fragment().onOptionsItemSelected(menu().findItem(id));
	}

	private static int icon(MenuItem item) {
		// Resource id of the drawable the item's icon was created from.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void loadsALinkWithTheLanguageAndHtmlWithTheBaseAndShowsThePageTitle() {
		ShadowWebView web = open(LINK);
		assertEquals("https://example.org/", web.getLastLoadedUrl());
		assertEquals("en-US,en;q=0.9", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
		assertEquals("WellaRen", activity.getSupportActionBar().getTitle());
		// A page title from the chrome client replaces the app title in the action bar.
		web.getWebChromeClient().onReceivedTitle(webView, "Example Domain");
		assertEquals("Example Domain", activity.getSupportActionBar().getTitle());

		web = open(HTML);
		// HTML modules load their stored data against the wellaren_base base URL instead of
		// loading a URL.
		assertEquals("http://wellaren_base", web.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(app().dataManager.getWeb(HTML).getData(), web.getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void menuShowsTheActionsThePageAllowsWithTheThemesIconsAndRunsThem() {
		ShadowWebView web = open(LINK);
		Menu menu = menu();
		// Right after loading, back and forward are hidden with no history to move through, and
		// cancel is hidden because no page is in progress.
		assertFalse(menu.findItem(R.id.menu_backward).isVisible() || menu.findItem(R.id.menu_forward).isVisible());
		assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
		assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
		assertEquals(R.drawable.holo_light_navigation_back, icon(menu.findItem(R.id.menu_backward)));
		assertEquals(R.drawable.ic_refresh_black_24dp, icon(menu.findItem(R.id.menu_refresh)));

		// While a page is starting, cancel and refresh show together.
		web.getWebViewClient().onPageStarted(webView, "https://example.org/next", null);
		menu = menu();
		assertTrue(menu.findItem(R.id.menu_cancel).isVisible() && menu.findItem(R.id.menu_refresh).isVisible());
		select(R.id.menu_cancel);
		web.getWebViewClient().onPageFinished(webView, "https://example.org/next");

		select(R.id.menu_refresh);
		assertEquals(1, web.getReloadInvocations());
		// Two history entries make back available; after going back, forward shows.
		web.pushEntryToHistory("https://example.org/");
		web.pushEntryToHistory("https://example.org/more");
		assertTrue(menu().findItem(R.id.menu_backward).isVisible());
		select(R.id.menu_backward);
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(menu().findItem(R.id.menu_forward).isVisible());
		select(R.id.menu_forward);
		assertEquals(1, web.getGoForwardInvocations());

		// A DARK primary colour switches the icons to the white refresh and dark navigation
		// drawables.
		app().themeManager.theme.PrimaryBgColor = "DARK";
		assertEquals(R.drawable.ic_refresh_white_24dp, icon(menu().findItem(R.id.menu_refresh)));
		assertEquals(R.drawable.holo_dark_navigation_forward, icon(menu().findItem(R.id.menu_forward)));
		open(HTML);
		assertFalse(menu().findItem(R.id.menu_refresh).isVisible());
	}

	@Test
	public void aLoadErrorShowsTheErrorPageAndRefreshLoadsTheModuleAgain() {
		ShadowWebView web = open(LINK);
		// A load error toasts its description and loads a Page not found page holding the app's
		// description string.
		web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
				"https://example.org/");
		assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<title>Page not found</title>"));
		assertTrue(page.contains(activity.getString(R.string.page_not_found_desc)));
		// Moving off the error page first shows that refresh loads the module's URL again instead
		// of calling reload, as the zero reload count confirms.
		webView.loadUrl("about:blank");
		select(R.id.menu_refresh);
		assertEquals("https://example.org/", web.getLastLoadedUrl());
		assertEquals(0, web.getReloadInvocations());
	}

	@Test
	public void progressBarFollowsThePageAndHidesAt100() {
		ShadowWebView web = open(LINK);
		View progress = activity.findViewById(R.id.web_progress);
		// The bar shows the page's progress while below 100 and hides at 100.
		web.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, ((android.widget.ProgressBar) progress).getProgress());
		web.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void pageScriptCanToastAndReadTheTheme() {
		// Page scripts reach the app through the object registered under the name WellaRen.
		WebFragment.JsBridge bridge = (WebFragment.JsBridge) open(HTML).getJavascriptInterface("WellaRen");
		bridge.showToast("Hello from the page");
		assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
		assertEquals("LIGHT", bridge.getDisplayTheme());
	}

	@Test
	public void showsTheBannerAndTracksTheScreenOnlyWhenTheModuleShowsAds() {
		// The HTML module adds no banner and logs nothing for Analytics; the link module adds one
		// banner view and logs screen: Web.
		open(HTML);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
		assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
		open(LINK);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
		assertEquals("screen: Web", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}

	@Test
	public void restoresThePageWhenTheActivityIsRecreated() {
		ActivityController<MainActivity> controller = launch(MainActivity.class, LINK);
		shadowOf((WebView) controller.get().findViewById(R.id.web)).pushEntryToHistory("https://example.org/more");
		// Recreating the activity must bring back the last history entry rather than the module's
		// start URL.
		controller.recreate();
		assertEquals("https://example.org/more", ((WebView) controller.get().findViewById(R.id.web)).getUrl());
	}

	@Test
	public void reloadsTheModuleAfterTheCommentServiceLoginOrLogout() {
		ShadowWebView web = open(LINK);
		// A cookie is set first so the logout step can be seen to clear cookies.
		CookieManager.getInstance().setCookie("http://disqus.com", "session=1");
		webView.loadUrl("http://disqus.com/next/login-success/");
		// Finishing the comment service's login-success page reloads the module's URL, keeps the
		// cookies and clears the history.
		web.getWebViewClient().onPageFinished(webView, "http://disqus.com/next/login-success/");
		assertEquals("https://example.org/", web.getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().hasCookies());
		assertTrue(web.wasClearHistoryCalled());
		webView.loadUrl("http://disqus.com/logout");
		// Finishing its logout page also reloads the module's URL but removes all cookies.
		web.getWebViewClient().onPageFinished(webView, "http://disqus.com/logout");
		assertEquals("https://example.org/", web.getLastLoadedUrl());
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
