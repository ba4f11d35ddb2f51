package com.wellaren.activity;

/** Shows the video, audio or image of its "URL" extra in a WebView. */
public class WebActionActivity extends WebBrowserActivity {
}
