package com.sylarix.shellview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app store for Barnes & Noble product links: MainActivity starts it with the extra "urlStore",
 * and the product page is shown inside the app.
 */
public class StoreNookActivity extends Activity {
	WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the same intent is read again, so the page loads from the start.
		String urlStore = getIntent().getStringExtra("urlStore");

		// The activity shows only this view.
		webview = new WebView(this);
		// Links on the store page stay in this view instead of leaving the app.
		webview.setWebViewClient(new WebViewClient());
		setContentView(webview);
		webview.loadUrl(urlStore);
	}
}
