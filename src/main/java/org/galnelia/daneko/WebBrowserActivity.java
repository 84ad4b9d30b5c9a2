/*
 * Shows the page named by the intent's "url" extra in a full-screen WebView with JavaScript
 * enabled, under an action bar with an up button. A WebViewClient keeps ordinary links inside the
 * view and toggles the title-bar progress spinner around each page load. It hands links with the
 * app's settings scheme to the system and then closes the activity. The WebView is created in
 * onCreate and destroyed in onDestroy.
 */
package org.galnelia.daneko;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebBrowserActivity extends ActionBarActivity {

	private WebView mWeb;
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		// The instanceof check skips installing a second handler when one of this type is already
		// the default.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
		}

		super.onCreate(savedInstanceState);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.main_menu_tweet);
		bar.setSubtitle("");
		bar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

		Logger.v("WebBrowserActivity#onCreate  url=" + getIntent().getStringExtra("url"));

		mWeb = new WebView(this);
		mWeb.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.v("  shouldOverrideUrlLoading  " + url);

				// The app's own settings links are handed to the system instead of being loaded here
				if (url.startsWith("babydaybook://settingactivity")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// Closing this activity after the hand-off keeps the browser off the back
					// stack.
					finish();
					return true;
				}
				// Returning false lets the WebView load every other URL itself instead of passing
				// it to another app.
				return false;
			}
			@Override public void onPageFinished(WebView view, String url) {
				setProgressBarIndeterminateVisibility(false);
			}
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setProgressBarIndeterminateVisibility(true);
			}
		});
		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.loadUrl(getIntent().getStringExtra("url"));
		setContentView(mWeb, LinearLayoutParams.FILL_PARENT);
	}
	@Override public void onPause() {
		super.onPause();
	}
	@Override public void onDestroy() {
		Logger.v("--- BEGIN WebBrowserActivity#onDestroy ---");
		mWeb.destroy();
		super.onDestroy();
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
