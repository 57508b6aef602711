/*
 * Fills the screen with a WebView and loads the address given in the "URL" extra, which
 * showUrgentNewsDialog passes.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of its "URL" extra.
 */
public class WebNewsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
