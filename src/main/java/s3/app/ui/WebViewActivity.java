/*
 * Hosts a second WebView that loads the "url" extra with the session token as its Authorization
 * header and exposes JavaScriptInterface to the page as appHandler. Links go through openOutside:
 * web pages off the remote host leave for the external browser, and everything else stays here.
 * While resumed, it registers itself as the static instance and clears the shared flag that marks
 * MainActivity as in view.
 */
package s3.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import s3.app.webserver.JavaScriptInterface;
import v9.UserSession;
import x9.ServerConfig;

// The second WebView screen: shows the "url" extra with the bridge; bridge answers come here while it is in front.
public class WebViewActivity extends AppCompatActivity {

	/**
	 * Set on each onResume; nothing in this class resets it to null.
	 */
	private static WebViewActivity instance = null;
	public WebView browser;

	public static WebViewActivity getInstance() {
		return instance;
	}

	// A web page outside the remote host opens in the outside browser, away from the bridge.
	public static boolean openOutside(Activity activity, String url) {
		// Returns false, so the WebView loads the URL itself, for non-http(s) URLs and for those
		// MainActivity.isRemoteHostUrl accepts.
		if (!URLUtil.isNetworkUrl(url) || MainActivity.isRemoteHostUrl(url))
			return false;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ServerConfig.R_activity_webview);
		browser = findViewById(ServerConfig.R_webview);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDomStorageEnabled(true);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOutside(WebViewActivity.this, url);
			}
		});
		// The bridge object gets this activity, so page calls act on this screen.
		browser.addJavascriptInterface(new JavaScriptInterface(this), "appHandler");
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", UserSession.sTKN);
		// The Authorization header goes with this initial load request.
		browser.loadUrl(getIntent().getStringExtra("url"), headers);
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		ServerConfig.isMainActivityViewingStatus = false;
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onBackPressed() {
		// Back walks the page history first and closes the activity only when there is none left.
		if (browser.canGoBack())
			browser.goBack();
		else
			finish();
	}
}
