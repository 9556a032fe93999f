/*
 * Shows a URL taken from the launching intent in a full-screen WebView. It switches to a fallback
 * URL when the device is offline or the landing page fails to load. onCreate reads both URLs, sets
 * up the view and its clients, chooses the landing URL from connectivity and loads it. The
 * WebViewClient swaps in the fallback on an error and clears history once that page finishes, and
 * Back reports whether any page finished loading.
 */
package com.sylarix.barnyarn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class WebViewActivity extends FragmentActivity
{
	private static final String TAG = "sylarix";
	private RelativeLayout mMainLayout;
	private WebView mWebView;
	private String mUrl;
	private String mFallbackUrl;
	/**
	 * The URL last chosen to load; onReceivedError compares against it so that only a failure of
	 * the landing page triggers the fallback.
	 */
	private String mLandingUrl;
	private boolean mIsPageLoaded;
	/**
	 * Set when switching to the fallback, so the failed page is dropped from history once the
	 * fallback finishes.
	 */
	private boolean mNeedHistoryClear;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		// Without extras the activity closes. An empty "fallbackurl" turns the fallback off.
		if (b == null) {
			Log.e(TAG, "No URL specified for WebViewActivity");
			finish();
			return;
		} else {
			mUrl = b.getString("url");
			mFallbackUrl = b.getString("fallbackurl");
		}
		
		mIsPageLoaded = false;
		mNeedHistoryClear = false;
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		mMainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams mainlayout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		mWebView = new WebView(this);

		RelativeLayout.LayoutParams webview_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mMainLayout.addView(mWebView, webview_layoutparams);

		setContentView(mMainLayout, mainlayout_params);

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs from 0 to 100 and window progress from 0 to 10000, so 40
				// becomes 4000.
				setProgress(progress * 100);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String errDesc, final String failingUrl)
			{
				Log.e(TAG, errDesc);
				// Switching only when the fallback differs from the failing URL stops a failing
				// fallback from reloading itself over and over.
				if (failingUrl.equals(mLandingUrl)
						&& !failingUrl.equals(mFallbackUrl)
						&& mFallbackUrl.length() != 0) {
					mLandingUrl = mFallbackUrl;
					mNeedHistoryClear = true;
					mWebView.loadUrl(mLandingUrl);
				}
			}

			@Override
			public void onPageFinished(final WebView view, final String url)
			{
				if (mNeedHistoryClear) {
					mNeedHistoryClear = false;
					mWebView.clearHistory();
				}
				mIsPageLoaded = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// market: links leave the WebView and open through an ACTION_VIEW intent, while
				// other URLs get the default handling.
				if (url != null && url.startsWith("market:")) {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					handled = true;
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				return handled;
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Scales 1024-pixel-wide content to the screen: a 720-pixel width gives 0.703, so the
		// initial scale is 70 percent.
		double scaleWidth = getWebViewWidth()/1024.0;
		mWebView.setInitialScale((int)(scaleWidth*100));
		mWebView.clearCache(true);
		mWebView.setVerticalScrollBarEnabled(false);

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
							  activeNetwork.isConnected();
		// When offline with a fallback set, it starts on the fallback. Otherwise the main URL
		// loads and the fallback waits for an error.
		if (isConnected || mFallbackUrl.length() == 0) {
			mLandingUrl = mUrl;
		} else {
			mLandingUrl = mFallbackUrl;
		}

		mWebView.loadUrl(mLandingUrl);
	}

	@Override
	public void onBackPressed()
	{
		// RESULT_FIRST_USER tells the caller that some page finished loading; RESULT_OK means none
		// did.
		setResult(mIsPageLoaded ? RESULT_FIRST_USER : RESULT_OK);
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	private int getWebViewWidth() {
		int x=0;
		// Display.getSize exists from API 13 on; older versions use getWidth.
		if(Build.VERSION.SDK_INT>12) {
		    Point p = new Point();
		    Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		    d.getSize(p);
		    x = p.x;
		} else {
			x = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		}
		return x;
	}
}
