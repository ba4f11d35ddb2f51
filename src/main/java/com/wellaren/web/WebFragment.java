/*
 * Shows one module's web content inside a fragment. onCreate loads the Web and Module records for
 * the "ModuleId" argument. onViewCreated configures the WebView, attaches WebClient, ChromeClient,
 * a download listener and JsBridge, then loads either a URL (type "Link") with an Accept-Language
 * header or inline HTML against baseUrl. WebClient routes each navigation: special schemes and
 * listed hosts go to other activities or apps, mid-load navigations load in place, and the rest go
 * by mime type to a media activity, a DownloadManager download or the in-app browser. The
 * firstLoad and pendingNav flags, shared by WebClient and onPrepareOptionsMenu, choose between
 * refresh and cancel, while ChromeClient's file-chooser callbacks are answered in onActivityResult
 * under request code 1.
 */
package com.wellaren.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.common.ThemeConfig;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Web;
import com.wellaren.helper.AdHelper;
import com.wellaren.helper.LanguageHelper;
import com.wellaren.util.MimeTypeUtil;
import com.wellaren.util.PathUtil;
import com.designboom.rss.reader.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Needs a "ModuleId" long in its arguments and a host that is an AppCompatActivity; onResume
 * further casts the host to MainActivity.
 */
public final class WebFragment extends Fragment { 
	//Context
	private ApplicationContext context;			
		
	//Permission
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 123;
	
	/**
	 * Used only to look up the module's ad configuration by its guid.
	 */
	private com.wellaren.data.Module module;
	private WebView webView;
	/**
	 * Bundle.getLong returns 0 when the key is absent, so a missing argument looks up module 0.
	 */
	private Long moduleId;
	/**
	 * When its type is "Link" its data is a URL to load; for any other type its data is HTML
	 * rendered against baseUrl.
	 */
	private Web web;
	
	/**
	 * Created lazily in onViewCreated and kept on the fragment, so a re-created view reuses the
	 * same helper.
	 */
	private AdHelper adHelper;
	private ViewGroup adContainer;
	
	//Defaults
	boolean firstLoad = true;
	/**
	 * Set when a navigation is requested while a page is still loading (firstLoad false) and
	 * cleared in onPageFinished; while set, the menu shows cancel and unmatched navigations load
	 * inside this WebView.
	 */
	boolean pendingNav = false;		
	/**
	 * Last URL routed by shouldOverrideUrlLoading; a second request for the same URL is dropped
	 * until onPageFinished or onResume clears it.
	 */
	private String lastUrl;
	private String baseUrl = "http://wellaren_base";
	/**
	 * Set by onReceivedError once the error page replaces the content, so the refresh item reloads
	 * the module's own content instead of reloading the error page.
	 */
	private boolean hasError;
	/**
	 * Driven by ChromeClient.onProgressChanged, which shows it below 100 and hides it at 100.
	 */
	private ProgressBar progressBar;	
	
	/**
	 * Callback for the older chooser paths; onActivityResult answers it once and then clears it.
	 */
	private ValueCallback<Uri> filePathCallback;
	/**
	 * Callback for the API 21 chooser path; it is answered with a one-element array or null, then
	 * cleared.
	 */
	private ValueCallback<Uri[]> filePathCallbackLollipop;
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor, so all input
	 * arrives through getArguments().
	 */
	public WebFragment(){
	}			
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Assumes the application object is an ApplicationContext, which holds the managers used
		// throughout this fragment.
		context = (ApplicationContext)getActivity().getApplicationContext();

		//Get ModuleId
		moduleId = getArguments().getLong("ModuleId");
		
		//Get Data
		web = context.dataManager.getWeb(moduleId);
		// Both records are keyed by the same id, and later code calls methods on both, so the id
		// must match stored records.
		module = context.dataManager.getModule(moduleId);	
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
		
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the
		// navigation items never appear.
		setHasOptionsMenu(true);	//Show MenuItem				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain web_progress, web and admob_web_toolbar, which onViewCreated
		// looks up by id.
		View fragmentView = inflater.inflate(R.layout.web_toolbar, null);		
		return fragmentView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		// All setup shares one try block, so an exception at any step is logged and the remaining
		// steps, including the first load and the ad, are skipped.
		try {					
			progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
			progressBar.setMax(100);						

			webView = (WebView)view.findViewById(R.id.web);	

			// DOM storage is enabled only from API 7, where the setting exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				webView.getSettings().setDomStorageEnabled(true);			
			}
			
			// Form data and passwords are not stored, JavaScript runs but cannot open windows, and
			// zoom, plugins, multiple windows and geolocation are all off.
			WebSettings settings = webView.getSettings();
	        settings.setSaveFormData(false);
	        settings.setSavePassword(false);
	        settings.setJavaScriptEnabled(true);
	        settings.setJavaScriptCanOpenWindowsAutomatically(false);
	        
	        // The application's user agent string applies to every request this WebView makes.
	        settings.setUserAgentString(context.userAgent);
	        settings.setSupportZoom(false);
	        settings.setBuiltInZoomControls(false);	        
	        settings.setPluginState(WebSettings.PluginState.OFF);	        	        
	        settings.setSupportMultipleWindows(false);
	        settings.setLoadWithOverviewMode(false);	        	        
	        settings.setGeolocationEnabled(false);	        
	        
	        // setDisplayZoomControls exists only from API 11.
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	settings.setDisplayZoomControls(false);
	        }
	        
			webView.getSettings().setUseWideViewPort(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// ChromeClient feeds progressBar, the action bar title and the file choosers.
			webView.setWebChromeClient(new ChromeClient((AppCompatActivity) getActivity()));			
			webView.setWebViewClient(new WebClient());					
			webView.setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setHorizontalScrollBarEnabled(false);			
			// Gives the WebView focus on touch down or up so page inputs can take keyboard focus;
			// returning false leaves the event to the WebView as usual.
			webView.setOnTouchListener(new View.OnTouchListener() {			
			        @SuppressLint("ClickableViewAccessibility")
					@Override
			        public boolean onTouch(View v, MotionEvent event) {
				        switch (event.getAction()) {
				        case MotionEvent.ACTION_DOWN:
				        case MotionEvent.ACTION_UP:
				            if (!v.hasFocus()) {
				                v.requestFocus();
				            }
				            break;
				        }
				        return false;
			        }
			    });
			// Handles responses the WebView cannot display itself, such as file attachments.
			webView.setDownloadListener(new DownloadListener() {
				@TargetApi(Build.VERSION_CODES.GINGERBREAD)
				public void onDownloadStart(String url, String userAgent,
											String contentDisposition, String mimetype,
											long contentLength) {					
					// DownloadManager exists only from API 9, so older devices hand the URL to any
					// app that can view it.
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);						
						return;
					}
					
					String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				    // With storage permission the file is queued to the file manager's download
				    // directory; without it a permission request goes to the activity and this
				    // download is not queued.
				    if(EasyPermissions.hasPermissions(getActivity(), perms)){
				    	context.fileManager.createDownloadDirectory();
						DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));					
						// The name comes from the URL and mime type and serves as the destination,
						// the notification title and the toast text.
						String filename = context.fileManager.getDownloadFileName(null, url, mimetype);
					    request.setDestinationUri(context.fileManager.getDownloadFileUri(filename));									
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						} else {
							request.setShowRunningNotification(true);
						}
						// The wifi-only preference limits the download to wifi, otherwise wifi or
						// mobile; roaming is disallowed in both cases.
						if (context.preferences.isDownloadWifiOnly()) {
							request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI);
						} else {
							request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
						}
						request.setAllowedOverRoaming(false);
						request.setTitle(filename);
						request.setDescription(url);
						request.setMimeType(mimetype);
						dm.enqueue(request);
						Toast.makeText(context, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
				    }
				    else { 
				    	EasyPermissions.requestPermissions(getActivity(), PERMISSION_WRITE_EXTERNAL_STORAGE, perms);
				    }
				}
			});
			// Page scripts reach JsBridge under the global name WellaRen, for example
			// WellaRen.getDisplayTheme().
			webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");									
			
			try
			{
				// The sync manager must exist before getInstance().sync() is called; third-party
				// cookies are accepted from API 21, where the WebView turns them off by default.
				CookieSyncManager.createInstance(this.getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            cookieManager.setAcceptThirdPartyCookies(webView, true);
		        }
				CookieSyncManager.getInstance().sync();
			}
			catch (Exception ex)
			{
				// Cookie setup failures are logged here so the page load below still runs.
				ErrorLogger.log(ex);
			}
			
			if (savedInstanceState != null)
			{
				// Restoring the saved back/forward history replaces the fresh load, so the module
				// content is not reloaded after re-creation.
				webView.restoreState(savedInstanceState);							
			}
			else
			{
				//Set web view data									
				if (web.getType().equals("Link"))
				{
					// Build your request			
					Map<String, String> extraHeaders = new HashMap<String, String>();
					// The header value comes from LanguageHelper; WebView.reload and in-page
					// navigations do not add it.
					extraHeaders.put("Accept-Language", LanguageHelper.getAcceptLanguage(context));				
					webView.loadUrl(web.getData(), extraHeaders);
				}
				else
				{
					// Loading with baseUrl is what lets relative links resolve and later match the
					// base-prefix rule; the history URL is empty.
					webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");	
				}
				
				// Cleared so the refresh item takes the normal reload path.
				hasError = false;
			}						
			
			//Load Ad			
			if (context.moduleConfigManager.getConfig(module.getGuid()).IsShowAd == true)
			{
				// The ad and the screen tracking both run only when the module config sets
				// IsShowAd.
				this.adContainer = (ViewGroup) getView().findViewById(R.id.admob_web_toolbar);				
				// Reuses an existing helper when the view is rebuilt.
				if (adHelper == null)
				{
					adHelper = new AdHelper(this.getActivity());
				}							
				this.adHelper.loadBanner(adContainer);
				context.analyticsManager.trackScreen("Web");				
			}			
						
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}			
	
	/**
	 * Pauses WebView timers and media while the fragment is not visible.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// WebView.onPause is public only from API 11; below that it is found and called by
				// reflection, and failures are only printed.
				webView.onPause();
			}
			else
			{
				try {
					Class<?> classWebView = Class.forName("android.webkit.WebView");
					Method onPause = classWebView.getMethod("onPause", (Class[]) null);
					onPause.invoke(webView, (Object[]) null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}			    
			}
		}
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {		
		// Clears duplicate suppression so a link that was already opened, for example in the
		// in-app browser, can be opened again after returning.
		lastUrl = null;
		if (webView != null) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// Mirrors onPause, using reflection below API 11.
				webView.onResume();
			}
			else
			{
				try {
					Class<?> classWebView = Class.forName("android.webkit.WebView");
					Method onResume = classWebView.getMethod("onResume", (Class[]) null);
					onResume.invoke(webView, (Object[]) null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}			    
			}
		}

		//Setup Action Bar
		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		// Requires the host to be MainActivity; the home button shows the up arrow.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Called after the WebView resumes and the action bar is set up.
		super.onResume();
	}					

	@Override
	public void onDestroy() {
		super.onDestroy();		
    }

	

	@Override
	public void onSaveInstanceState(Bundle outState) {	    
		// The saved history is what onViewCreated restores in place of a fresh load.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);    	
	}

	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){	
			case R.id.menu_cancel:
				// Stops the current load; visibility is recomputed from the flags when the menu is
				// invalidated.
				webView.stopLoading();
				getActivity().supportInvalidateOptionsMenu();
				break;
			case R.id.menu_refresh:
				// After an error the WebView holds the error HTML, so reload would only redraw it;
				// the module's original content is loaded again instead.
				if (hasError)
				{
					
					if (web.getType().equals("Link"))
					{
						// Build your request			
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Accept-Language", LanguageHelper.getAcceptLanguage(context));				
						webView.loadUrl(web.getData(), extraHeaders);
					}
					else
					{
						webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");	
					}					
					hasError = false;
				}
				else
				{
					//Refresh or reload
					if (web.getType().equals("Link"))
					{
						// Reloads the page currently shown, which may be a page reached by
						// navigation rather than the module's own URL.
						webView.reload();
					}
					else
					{
						// Inline HTML is rendered again from the stored data.
						webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
					}				
				}
				getActivity().supportInvalidateOptionsMenu();
				break;	
			case R.id.menu_forward:
				// Back and forward walk the WebView's own history list.
				webView.goForward();
				getActivity().supportInvalidateOptionsMenu();
				break;
			case R.id.menu_backward:
				webView.goBack();
				getActivity().supportInvalidateOptionsMenu();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.web_fragment_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}        

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The back and forward items are shown only when the WebView history allows that move.
		if (webView != null && webView.canGoBack())
		{
			menu.findItem(R.id.menu_backward).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.menu_backward).setVisible(false);
		}
		
		if (webView != null && webView.canGoForward())
		{
			menu.findItem(R.id.menu_forward).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.menu_forward).setVisible(false);
		}
		
		// firstLoad true with pendingNav false means no page is loading, so refresh shows; in any
		// other state a load is running and cancel shows.
		if (firstLoad == true && pendingNav == false)
		{
			menu.findItem(R.id.menu_cancel).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(true);							
		}
		else
		{
			menu.findItem(R.id.menu_cancel).setVisible(true);
			menu.findItem(R.id.menu_refresh).setVisible(false);
		}
				
		MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
		MenuItem menuCancel = menu.findItem(R.id.menu_cancel);
		MenuItem menuForward = menu.findItem(R.id.menu_forward);
		MenuItem menuBackward = menu.findItem(R.id.menu_backward);
		// Icons follow the theme: white or dark variants for the dark theme, black or light
		// variants otherwise.
		if (context.themeManager.getThemeType() == ThemeConfig.ThemeType.DARK) {
			menuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
			menuCancel.setIcon(R.drawable.holo_dark_navigation_cancel);
			menuForward.setIcon(R.drawable.holo_dark_navigation_forward);
			menuBackward.setIcon(R.drawable.holo_dark_navigation_back);
		} else {
			menuRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
			menuCancel.setIcon(R.drawable.holo_light_navigation_cancel);
			menuForward.setIcon(R.drawable.holo_light_navigation_forward);
			menuBackward.setIcon(R.drawable.holo_light_navigation_back);
		}					
		
		// Overrides the refresh visibility set above, so non-Link modules never show refresh and
		// Link modules always do.
		if (web.getType().equals("Link")) {
			menuRefresh.setVisible(true);
		} else {
			menuRefresh.setVisible(false);
		}		
		
		super.onPrepareOptionsMenu(menu);		
	}        
	
	/**
	 * Receives errors, navigations and page start and finish events for the fragment's WebView,
	 * and updates the shared flags and menu.
	 */
	final class WebClient extends WebViewClient {		
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			// Shows the platform's error text, then marks the error so refresh restores the module
			// content.
			Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
			hasError = true;			

			// The error page is built from three localized strings and loaded with baseUrl, so any
			// link on it still goes through the base-prefix rule.
			webView.loadDataWithBaseURL(baseUrl, "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>" + getString(R.string.page_not_found) + "</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) +"</h1> <br /> <p>" + getString(R.string.page_not_found_desc) + "<br>" + "</p></div></center> <br /> </div> </center> </body> </html>", "text/html", "UTF-8", "");

		}				

		/**
		 * Returning true means this method handled the URL and the WebView does not load it; false
		 * lets the WebView load it. The checks run in order and the first match wins.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			
			//Once the first load is over, every new navigation is pending until it finishes
			if (firstLoad == false)
			{
				// A navigation that arrives after a load started and before it finished, such as a
				// redirect, is marked pending.
				pendingNav = true;
			}
			firstLoad = false;

			// URLs ending in simple-loading.html are dropped without loading.
			if (url.endsWith("simple-loading.html")) {
				// Skip this url
				return true;
			}
			
			//Open feed links externally
			if (url.endsWith("/latest.rss"))
			{								
				// Feed URLs ending in /latest.rss open in whatever external app handles them.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));				
				startActivity(browserIntent);	
				return true;
			}

			// Disqus and share links are opened outside the WebView
			if (url.contains("//redirect.disqus.com") ||
				url.startsWith("https://www.facebook.com/sharer.php") ||
				url.startsWith("https://twitter.com/intent/tweet?url=") ||
				url.equals("http://disqus.com/") || 
				url.equals("http://disqus.com/account/") || 
				url.startsWith("http://docs.disqus.com/kb") ) {
				String externalUrl = url.startsWith("//") ? "http:" + url : url;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
				startActivity(browserIntent);
				return true;
			}

			if (url == null) {
				return false;
			}

			// A repeat of the URL handled last, before the page finishes, is dropped.
			if (lastUrl != null && lastUrl.equals(url) == true) {
				return true;
			}

			lastUrl = url;

			try {
				// market: URLs go to the app store that handles them.
				if (url != null && url.startsWith("market://")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}						

				try {						
					//Open in the YouTube app
					String v = "wellaren.youtube:";						
					// "wellaren.youtube:abc" opens "vnd.youtube:abc" with VIDEO_ID "abc"; the bare
					// prefix with no id falls through to the later checks.
					if (url.startsWith(v)) {
						if (url.length() > v.length()) {
							String id = url.substring(v.length());
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("vnd.youtube:" + id));
							intent.putExtra("VIDEO_ID", id);
							startActivity(intent);
							return true;
						}
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				try {						
					String v = "wellaren.video:";						
					if (url.startsWith(v)) {
						// replace removes every occurrence of the prefix, not only the leading
						// one; the handler returns true even when the player fails to start.
						String link = url.replace(v, "");
						try {
							Intent intent = new Intent(context, ExoMediaPlayerActivity.class);
						    intent.putExtra("URL", link);
						    context.startActivity(intent);
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				try {						
					String v = "wellaren.audio:";						
					if (url.startsWith(v)) {
						String link = url.replace(v, "");
						try {
							// The same link serves as both arguments of setDataSource, and the
							// player is set to audio mode before MediaPlayerActivity opens.
							context.mediaPlayerManager.setDataSource(link, link);
							context.mediaPlayerManager.setVideo(false);

							Intent i = new Intent(getActivity(), MediaPlayerActivity.class);
							startActivity(i);
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}			

				try
				{
					//Links relative to the html base open in the web browser
					if (url.startsWith("http://wellaren_base"))
					{
						Intent i = new Intent(getActivity(), WebBrowserActivity.class);
						i.putExtra("URL", url.replace("http://wellaren_base", "http://"));						
						getActivity().startActivity(i);
						return true;
					}
				}
				catch(Exception ex)
				{
					ErrorLogger.log(ex);
				}


				try {						
					String TEL = "wtai://wp/";
					String MAKE_CALL = TEL + "mc;";
					if (url.startsWith(TEL) && url.startsWith(MAKE_CALL)) {
						String number = url.substring(MAKE_CALL.length());
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("tel:" + number));
						context.startActivity(intent);
						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return false;
				}

				try {	
					if (url.startsWith("tel:")) {
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						return true;
					}						
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return false;
				}

				// about: URLs are left for the WebView to load.
				if (url.startsWith("about:")) {
					return false;
				}

				if (url.startsWith("mailto:")) {
					// ACTION_SENDTO with a mailto: URI opens an email composer.
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(i);
					return true;
				}

				// A mid-load navigation not matched above is loaded in place with the language
				// header; true is returned because loadUrl has already started the load.
				if (pendingNav == true) {
					try {
						// Build your request			
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Accept-Language", LanguageHelper.getAcceptLanguage(context));				
						view.loadUrl(url, extraHeaders);
						return true;
					} catch (Exception ex) {
						ErrorLogger.log(ex);					
					}
				}

				// Any other scheme is parsed as an intent URI, which covers both intent: syntax
				// and plain custom schemes.
				if (!url.startsWith("http://")
						&& !url.startsWith("https://")) {
					Intent intent;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException ex) {
						Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
						return false;
					}


					try {
						// When no activity resolves and the intent names a package, the store is
						// searched for that package.
						if (context.getPackageManager().resolveActivity(intent, 0) == null) {
							String packagename = intent.getPackage();
							if (packagename != null) {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								context.startActivity(intent);
								return true;
							}
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
						return false;
					}

					// BROWSABLE is added and the component and selector (API 15+) are cleared, so
					// the page cannot name a specific component; only activities that accept
					// browsable intents can receive it.
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);									
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							intent.setSelector(null);
						}
					}

					try {
						// With request code -1 no result is returned, and false means the current
						// activity would handle the intent itself, which leads to the
						// external-browser fallback.
						if (getActivity().startActivityIfNeeded(intent, -1)) {
							return true;
						}
					} catch (ActivityNotFoundException ex) {
						ErrorLogger.log(ex);
					}
					
					// Fall back to an external browser
					try
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getActivity().startActivity(browserIntent);
						return true;
					} catch (Exception ex) {
						ErrorLogger.log(ex);
						return false;
					}				

				}

				//Decide by mime type
				String mime = MimeTypeUtil.getMimeType(url);
				// A mime type guessed from the URL sends video, audio and image links to
				// WebActionActivity.
				if (mime != null && (mime.contains("video") || mime.contains("audio") || mime.contains("image"))) {
					Intent i = new Intent(getActivity(), WebActionActivity.class);
					i.putExtra("URL", url);
					getActivity().startActivity(i);								
				} else {
					// Other application types download, except xhtml; for example
					// "application/pdf" downloads while "application/xhtml+xml" opens in the
					// browser.
					if (mime != null && mime.contains("application") && !mime.contains("xhtml") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					    if(EasyPermissions.hasPermissions(getActivity(), perms)){
					    	context.fileManager.createDownloadDirectory();
							DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));					
							String filename = context.fileManager.getDownloadFileName(null, url, mime);
						    request.setDestinationUri(context.fileManager.getDownloadFileUri(filename));
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							} else {
								request.setShowRunningNotification(true);
							}
							if (context.preferences.isDownloadWifiOnly()) {
								request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI);
							} else {
								request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
							}
							request.setAllowedOverRoaming(false);
							request.setTitle(filename);
							request.setDescription(url);
							request.setMimeType(mime);
							dm.enqueue(request);
							Toast.makeText(context, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();				    					    	
					    }
					    else { 
					    	EasyPermissions.requestPermissions(getActivity(), PERMISSION_WRITE_EXTERNAL_STORAGE, perms);
					    }
					} else {
						//Open in the in-app web browser
						Intent i = new Intent(getActivity(), WebBrowserActivity.class);
						// Every remaining http or https link opens in WebBrowserActivity rather
						// than in this WebView.
						i.putExtra("URL", url);
						getActivity().startActivity(i);
						return true;
					}
				}

				// Every branch that reaches here has handled the URL, so the WebView does not load
				// it.
				return true;
			} catch (Exception ex) {
				// A failure anywhere in the routing above ends in the external-browser attempt
				// below.
				ErrorLogger.log(ex);
			}

			// Fall back to an external browser
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(browserIntent);
				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
		}			        	     

		/**
		 * Reloads the module's original content, URL or HTML, exactly as onViewCreated does on a
		 * fresh view.
		 */
		private void loadContent(WebView view) {
			try {
				if (web.getType().equals("Link"))
				{
					// Build your request			
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", LanguageHelper.getAcceptLanguage(context));				
					view.loadUrl(web.getData(), extraHeaders);
				}
				else
				{
					view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}					

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {						
			// A load has started, so the menu is invalidated to show cancel instead of refresh.
			firstLoad = false;			
			if (getActivity() != null)
			{
				getActivity().supportInvalidateOptionsMenu();
			}
			// The bare base URL that inline HTML loads under needs no handling.
			if (url.equals("http://wellaren_base")) {
				return;
			}
			if (url.startsWith("http://comment")){
				loadContent(view);
				return;
			}

			// These login-completion URLs are passed to the superclass, and nothing else is done.
			if (url.startsWith("http://disqus.com/_ax/google/complete/") ||
				url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
				super.onPageStarted(view, url, favicon);				
				return;					
			}									
		}						

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears duplicate suppression so the same link can be followed again.
			lastUrl = null;
			// Both branches end in the idle state, with firstLoad true and pendingNav false, and
			// invalidate the menu. For example, a redirect during load leaves firstLoad false and
			// pendingNav true, so the else branch resets both.
			if (pendingNav == false) {
				firstLoad = true;
			}			
			if (firstLoad == true && pendingNav == false) {	
				if (getActivity() != null)
				{
					getActivity().supportInvalidateOptionsMenu();
				}
			} 
			else {
				pendingNav = false;
				firstLoad = true;
				if (getActivity() != null)
				{
					getActivity().supportInvalidateOptionsMenu();
				}
			}							

			// On logout every cookie is removed, the module content is reloaded and history is
			// cleared, so back does not return to the account pages.
			if (url.startsWith("http://disqus.com/logout")) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				loadContent(view);
				webView.clearHistory();
			}

			// After a login completes, the module content is reloaded so it picks up the new
			// session, and the sign-in pages are cleared from history.
			if (url.startsWith("http://disqus.com/next/login-success/") ||
				url.startsWith("http://disqus.com/_ax/twitter/complete/"))
			{				
				loadContent(view);
				webView.clearHistory();				
			}
		}
	}

	/**
	 * Methods marked JavascriptInterface are callable from page scripts; its own context is the
	 * host activity, while theme lookups go through the fragment's application context.
	 */
	public final class JsBridge {
		Context context;

		JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showToast(String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public String getDisplayTheme() {
			// Returns the current theme's primary background colour as the string the theme holds.
			return WebFragment.this.context.themeManager.theme.PrimaryBgColor;
		}
	}		

	/**
	 * Handles progress, titles, the video loading view and file choosers, and writes into the
	 * fragment's progressBar and callback fields.
	 */
	final class ChromeClient extends WebChromeClient {

		private ProgressBar progressView;
		private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		private ApplicationContext context;
		private AppCompatActivity activity;

		public ChromeClient(AppCompatActivity activity) {
			this.activity = activity;
			this.context = (ApplicationContext) this.activity.getApplicationContext();
		}

		/**
		 * The openFileChooser overloads are matched by the older WebView by name and signature,
		 * which is why they are marked unused. Each stores the callback and opens a chooser for
		 * any type through the fragment, so the result arrives in onActivityResult with code 1.
		 */
		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			filePathCallback = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@SuppressWarnings("unused")
		public void openFileChooser( ValueCallback uploadMsg, String acceptType )
		{
			// The raw ValueCallback is stored in the typed field; the acceptType is ignored, so
			// all file types are offered.
			filePathCallback = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			// The acceptType and capture hints are ignored.
			filePathCallback = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// Returning true commits to calling the callback later; the accept types in
			// fileChooserParams are not applied.
			filePathCallbackLollipop = filePathCallback;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
			return true;
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Created on first request and reused for later videos.
			if (progressView == null) {
				progressView = new ProgressBar(context);
			}
			return progressView;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {			
			// Below 100 the bar shows the value, for example 40 shows as 40 percent; at 100 it is
			// hidden and reset to 0 for the next load.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE); 				
				progressBar.setProgress(newProgress);
			} else {
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}			
		}		

		@Override
		public void onReceivedTitle (WebView view, String title) {
	        super.onReceivedTitle(view, title);
			try
			{
		    	// Page titles replace the action bar title set in onCreate; empty titles keep the
		    	// current one.
		    	if (!TextUtils.isEmpty(title)) {
		    		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
		    	}
			}
			catch(Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

	}

	/**
	 * Answers whichever chooser callback is pending for code 1: the picked content URI becomes a
	 * file URI through PathUtil, and cancel or missing data delivers null. Both fields are then
	 * cleared so the next chooser request starts clean.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 1) {
			if(filePathCallback != null) {
				Uri result = null;
				if (data != null && resultCode == Activity.RESULT_OK) {
					result = data.getData();
				}
				if (result != null) {
					String path = PathUtil.getPath(getActivity(), result);
					Uri uri = Uri.fromFile(new File(path));
					filePathCallback.onReceiveValue(uri);
				} else {
					filePathCallback.onReceiveValue(null);
				}
			}
			if(filePathCallbackLollipop != null) {
				Uri result = null;
				if (data != null && resultCode == Activity.RESULT_OK) {
					result = data.getData();
				}
				if (result != null) {
					String path = PathUtil.getPath(getActivity(), result);
					Uri uri = Uri.fromFile(new File(path));
					filePathCallbackLollipop.onReceiveValue(new Uri[] { uri });
				} else {
					filePathCallbackLollipop.onReceiveValue(null);
				}
			}
			filePathCallback = null;
			filePathCallbackLollipop = null;
		}
	}
}
