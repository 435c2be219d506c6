/*
 * Shows the HTML passed in the "page" extra, using the static url as the base that relative links
 * resolve against.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Activity showing a downloaded page
 */
public class WebActivity extends Activity
{
    /** Url of the page */
    public static String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = (WebView) findViewById(R.id.webView);
        // The static url should be set before this starts, or relative links in the page have no
        // base.
        webView.loadDataWithBaseURL(url, getIntent().getStringExtra("page"), "text/html", "UTF-8", null);
    }
}
