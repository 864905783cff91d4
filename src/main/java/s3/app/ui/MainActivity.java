/*
 * Runs the app's main WebView and drives its startup. onCreate reads any deep link into
 * UserSession.sNeedToShowUrl and requests the push token. setupMain then runs once, either from
 * the token callback or from a 15-second fallback, builds the browser and shows the consent dialog
 * or requests permissions. initApp, run for example by InitRunnable or the login skip button,
 * loads the authorized main URL. UrlWebViewClient routes navigations: off-host, phone, mail and
 * app links leave the WebView, and family-host pages open in WebViewActivity unless marked to
 * stay. State is shared through static fields here and in UserSession and ServerConfig, and
 * billing callbacks record purchased product ids in ServerConfig.purchase_list.
 */
package s3.app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import s3.app.utils.AppUtils;
import s3.app.webserver.JavaScriptInterface;

import u9.ErrorDialogListener;
import u9.IapClickListener;
import u9.KakaoLoginCallback;
import u9.DownloadPermissionListener;
import u9.LoginPromptRunnable;
import u9.PermissionGrantedRunnable;
import u9.PurchaseRunnable;
import u9.SplashDismissRunnable;
import u9.SplashRunnable;

import v9.AppLaunchTracker;
import v9.BillingHelper;
import v9.MainWebChromeClient;
import v9.UserSession;

import app.remote.RemoteClient;

import x9.ServerConfig;

public class MainActivity extends AppCompatActivity implements BillingHelper.BillingListener{

	public String TAG = "MainActivity";
	public SharedPreferences prefs;
	/**
	 * Product details keyed by product id. They are replaced wholesale by onSkuListResponse, and
	 * launch only starts a purchase for ids present here.
	 */
	public HashMap<String, ProductDetails> skuDetails = new HashMap<String, ProductDetails>();
	/**
	 * Authorized start page from RemoteClient.getAccessTKN(true). Navigations to this exact URL
	 * clear history, and it is exempt from the open-in-new-activity rule.
	 */
	public String mainUrl = "";
	/**
	 * Must be set before initApp runs with login_type 1, because initApp reads its id, nickname,
	 * email and thumbnail without null checks.
	 */
	public User kakaoUser;
	public RelativeLayout loginLayout;
	/**
	 * Set when a URL is handed to an external app, so the next onBrowserResume reloads the page
	 * the user comes back to.
	 */
	public boolean reloadPending = false;
	public final Activity activity = this;
	/**
	 * Value of the launch intent's "from" extra, captured before the deep-link code rewrites that
	 * extra. When it is null, the splash is shown.
	 */
	public String fromExtra = "";
	public static int sPageNeedToChange = -1;
	/**
	 * Last created activity, returned by getInstance for code that has no reference of its own.
	 */
	public static MainActivity instance = null;
	public static Dialog mSplashDialog = null;
	/**
	 * Static, so every helper shares one WebView. It stays null until createBrowser runs, which is
	 * why several methods check it before loading.
	 */
	public static WebView browser = null;
	/**
	 * Requests one more history clear in onPageFinished, after the new page has committed and
	 * could otherwise leave the old entries behind.
	 */
	public boolean clearHistoryPending = false;
	public boolean agreed = false;
	/**
	 * Guards setupMain so the token callback skips it if the 15-second fallback has already run
	 * it.
	 */
	public boolean setupDone = false;
	/**
	 * Consent checkbox states. The agree button is enabled only while all three are true.
	 */
	public boolean posChecked = false;
	public boolean pnumChecked = false;
	public boolean p14Checked = false;
	public Button agreeYesButton = null;
	public Button agreeNoButton = null;

    /**
     * Shows the consent dialog on message 0, but only when ServerConfig.sAgreementFlag is false.
     * Other message codes fall through to the default handling.
     */
    private Handler chkAgreeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 0:{
					Log.d("", "CHECK sAgreementFlag is :" + ServerConfig.sAgreementFlag);
					if(!ServerConfig.sAgreementFlag){
						final Dialog dlg = new Dialog(MainActivity.this);
						// Sizes the dialog to 99% of screen width and 90% of height, truncated to
						// int. For example, a 1080×2340 screen gives 1069×2106 pixels.
						int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.99);
						int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
						dlg.getWindow().setLayout(width, height);

						dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dlg.setContentView(ServerConfig.R_agreement_pos_ask_dlg);
						CheckBox posCheckBox = dlg.findViewById(ServerConfig.R_posCheckBox);
						// Each of the three checkbox listeners follows the same rule: checking
						// re-enables the agree button only if the other two are already checked,
						// and unchecking always disables it and dims it to 40% opacity.
						posCheckBox.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								boolean checked = ((CheckBox) v).isChecked();
								if(checked){
									posChecked = true;
									if(pnumChecked && p14Checked){
										agreeYesButton.setEnabled(true);
										agreeYesButton.setAlpha(1.00f);
									}
								}
								else{
									posChecked = false;
									agreeYesButton.setEnabled(false);
									agreeYesButton.setAlpha(0.40f);
								}
							}
						});
						CheckBox pnumCheckBox = dlg.findViewById(ServerConfig.R_pnumCheckBox);
						pnumCheckBox.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								boolean checked = ((CheckBox) v).isChecked();
								if(checked){
									pnumChecked = true;
									if(posChecked && p14Checked) {
										agreeYesButton.setEnabled(true);
										agreeYesButton.setAlpha(1.00f);
									}
								}
								else{
									pnumChecked = false;
									agreeYesButton.setEnabled(false);
									agreeYesButton.setAlpha(0.40f);
								}
							}
						});
						CheckBox p14CheckBox = dlg.findViewById(ServerConfig.R_p14CheckBox);
						p14CheckBox.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								boolean checked = ((CheckBox) v).isChecked();
								if(checked){
									p14Checked = true;
									if(posChecked && pnumChecked){
										agreeYesButton.setEnabled(true);
										agreeYesButton.setAlpha(1.00f);
									}
								}
								else{
									p14Checked = false;
									agreeYesButton.setEnabled(false);
									agreeYesButton.setAlpha(0.40f);
								}
							}
						});
						// The dialog cannot be dismissed by touch or back, so the user must either
						// agree or decline.
						dlg.setCanceledOnTouchOutside(false);
						dlg.setCancelable(false);
						agreeYesButton = dlg.findViewById(ServerConfig.R_agreementYes);
						agreeNoButton = dlg.findViewById(ServerConfig.R_agreementNo);
						// The agree button starts disabled because all three boxes start
						// unchecked.
						agreeYesButton.setEnabled(false);
						agreeYesButton.setAlpha(0.40f);
						TextView desc = dlg.findViewById(ServerConfig.R_agreementTextView);

						desc.setText(HtmlCompat.fromHtml(ServerConfig.agreement_desc, HtmlCompat.FROM_HTML_MODE_LEGACY));
						// Makes links inside the HTML agreement text clickable.
						desc.setMovementMethod(LinkMovementMethod.getInstance());
						agreeYesButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){

								agreed = true;
								dlg.dismiss();
								// Stored under UserSession.PREF_KEY_AGREEMENT, which the token
								// callback sets to "agreement" plus the push token, so a new token
								// finds no stored consent.
								UserSession.saveContext(prefs, UserSession.PREF_KEY_AGREEMENT, agreed);
								if(mSplashDialog != null){
									// Dismiss errors are ignored, and the reference is cleared
									// either way so no later code dismisses it again.
									try {
										mSplashDialog.dismiss();
									}catch (Exception ex) {

									}
									mSplashDialog = null;
								}
								// Consent is the gate to the permission request. A refusal in that
								// request finishes the activity.
								requestPermissions();
							}
						});
						agreeNoButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								dlg.dismiss();
								// Declining consent closes the activity.
								finish();
							}
						});
						dlg.show();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

    @Override
	public void onPause(){
		super.onPause();
	}

	/**
	 * Must run before any browser.loadUrl call, since it assigns the static browser. setupMain
	 * calls it first.
	 */
	public void createBrowser(){
		browser = findViewById(ServerConfig.R_webkitmain);
		browser.setWebViewClient(new UrlWebViewClient());
		browser.setWebChromeClient(new MainWebChromeClient(this));
		WebSettings settings = browser.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setTextZoom(100);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Exposes JavaScriptInterface to page scripts under the name appHandler.
		browser.addJavascriptInterface(new JavaScriptInterface(this), "appHandler");
		browser.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				// Below API 33 (TIRAMISU) a missing storage-write permission is requested first.
				// The listener then returns without enqueuing this download.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
					if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						DownloadPermissionListener downloadPermissionListener = new DownloadPermissionListener(MainActivity.this);
						TedPermission.Builder permission = null;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
							 permission = TedPermission.create()
									.setPermissionListener(downloadPermissionListener)
									.setRationaleTitle("캠핑지도")
									.setRationaleMessage("파일을 다운로드 하려면 저장공간 쓰기 권한이 필요합니다.")
									.setDeniedTitle("Permission denied")
									.setDeniedMessage("권한설정이 되지 않으면, 앱을 정상적으로 수행 할 수 없습니다. 설정에서 권한 설정을 요청드립니다. [설정] > [권한]")
									.setGotoSettingButtonText("설정")
									.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
							permission.check();
						}
						return;
					}
				}
				// Guesses the file name from URL, Content-Disposition and MIME type. The same
				// guess names the file saved in the public Downloads folder.
				String fileName = URLUtil.guessFileName(url, contentDisposition,
						mimetype);
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
				request.setDescription("Download file...");
				request.setTitle(fileName);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS,
						URLUtil.guessFileName(url, contentDisposition, mimetype));
				// DownloadManager performs the transfer outside the app and shows a completion
				// notification. The toast only reports that it has started.
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(request);
				Toast.makeText(getApplicationContext(),
						"파일을 다운받는 중", Toast.LENGTH_LONG).show();
			}
		});

		browser.setBackgroundColor(Color.TRANSPARENT);
		SwipeRefreshLayout swipeView = findViewById(ServerConfig.R_swipeContainer2);
		// Lets HTTPS pages load HTTP content and keeps first- and third-party cookies and DOM
		// storage, which embedded web logins can depend on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//	Allow third party cookies
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(MainActivity.browser, true);
			settings.setDomStorageEnabled(true);
		}
		// Pull-to-refresh stays disabled, so the container only wraps the WebView.
		swipeView.setEnabled(false);
	}

	/**
	 * Decides per navigation whether the WebView loads the URL (false) or the app handles it by
	 * starting another activity (true).
	 */
	public class UrlWebViewClient extends WebViewClient {
		/**
		 * Previous URL seen by overrideUrlLoading, used to avoid opening a second WebViewActivity
		 * for a repeated request of the same URL.
		 */
		public String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(@NonNull final WebView view,
												@NonNull final String url) {


			return overrideUrlLoading(view, url);
		}

		/**
		 * Used on API 24 and later. intent: URLs are handled here and every other scheme goes to
		 * overrideUrlLoading.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

			String scheme = request.getUrl().getScheme();

			if (scheme.equals("intent")) {
				Intent intent = null;

				try {
					// Clearing component and selector and adding BROWSABLE keeps the parsed intent
					// from targeting a specific component directly, so only browsable activities
					// can resolve it.
					intent = Intent.parseUri(request.getUrl().toString(),Intent.URI_INTENT_SCHEME );
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
						Log.d("TAG", "ACTIVITY : ${intent.'package'}");
						return true;
					}
					// 아직 설치가 안된 앱일 때는 브라우저로 보내버린다
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if (fallbackUrl != null) {
						// The fallback stays in the WebView only when its host is the remote host
						// or a subdomain of it. Otherwise an external app opens it.
						if (isRemoteHostUrl(fallbackUrl))
							view.loadUrl(fallbackUrl);
						else
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
						Log.d(TAG, "FALLBACK: $fallbackUrl");
						return true;
					}

				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
					Log.d("TAG", "ACTIVITY : ${intent.'package'}");
					return true;
				}
			}
			// Other schemes, and intent: URLs left unhandled above, go through the shared routing.
			return overrideUrlLoading(view, request.getUrl().toString());
		}

		/**
		 * Applies the routing rules in a fixed order, so the first match wins. A URL containing
		 * both "newwindow" and "sms:" as a prefix is treated as SMS.
		 */
		public boolean overrideUrlLoading(WebView view, String url) {
			Log.v("tag", "FragWebviewActivity:" + url);

			// Compared before lastUrl is overwritten, so the flag reflects the previous call.
			boolean isSameAsLast = lastUrl.equals(url);
			lastUrl = url;

			// Clearing here and again in onPageFinished makes the main page, or any URL marked
			// historyclear, the new bottom of the back stack.
			if(url.contains("historyclear") || url.equals(mainUrl)){
				browser.clearHistory();
				clearHistoryPending = true;
			}
			if (url.startsWith("sms:")) {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(smsIntent);
				return true;
			}
			if (url.startsWith("tel:")) {
				Intent callintent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url));
				int permissionCheck = ContextCompat.checkSelfPermission(view.getContext(),
						Manifest.permission.CALL_PHONE);
				// The dialer opens only when CALL_PHONE is not denied, but true is returned either
				// way, so the WebView never tries to load a tel: URL.
				if (permissionCheck != PackageManager.PERMISSION_DENIED)
					startActivity(callintent);
				return true;
			}
			if (url.startsWith("mailto:")) {
				Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(mailIntent);

				return true;
			}

			// A "newwindow" marker anywhere in the URL opens it in a separate WebViewActivity,
			// whatever its scheme.
			if (url.contains("newwindow")) {
				Log.d("tag", "newwindow url:" + url + ", mUrl:" + mainUrl);
				Intent intent = new Intent(view.getContext(), WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:") || url.startsWith("about:") || url.startsWith("market:")) {
				// A "withbrowser" marker sends the URL to the system browser even when it is on a
				// family host.
				if (url.contains("withbrowser")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				}
				// Family membership is a plain substring test on the whole URL, so a host name
				// that appears in a query string also counts.
				int found = 0;
				for(int i=0; i<ServerConfig.REMOTE_FAMILY_HOSTS.length; i++) {
					if(url.contains(ServerConfig.REMOTE_FAMILY_HOSTS[i])){
						found = 1;
						break;
					}
				}
				// Only http and https are sent out here. For example, an https URL that contains
				// none of REMOTE_FAMILY_HOSTS opens in the external browser, while javascript:,
				// about: and market: URLs skip this step.
				if ((url.startsWith("http:") || url.startsWith("https:")) && found == 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				}

				// A family URL that is not the main page, lacks "keepcurwin" and differs from the
				// last URL opens in WebViewActivity. Any of those three conditions keeps it in the
				// current WebView.
				if (url.equals(mainUrl) == false && url.contains("keepcurwin") == false && isSameAsLast == false) {
					Log.d("tag", "newwindow url:" + url + ", mUrl:" + mainUrl);
					Intent intent = new Intent(view.getContext(), WebViewActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					return true;
				}

				// Returning false lets this WebView load the URL itself.
				return false;
			}

			// Remaining schemes are parsed as intent URIs and their data URI is viewed. A parse
			// failure falls through to return false.
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				Uri uri = Uri.parse(intent.getDataString());
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			} catch (URISyntaxException ex) {
			} catch (ActivityNotFoundException ex) {
				// When no app handles the link, the store page is opened instead: for the two
				// payment schemes it uses fixed package names, otherwise the package named in the
				// intent.
				Intent intent = null;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					String packageName;
					boolean res = false;
					if ("ispmobile".equalsIgnoreCase(intent.getScheme())) {
						packageName = "kvp.jjy.MispAndroid320";
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						res = true;
					} else if ("kftc-bankpay".equalsIgnoreCase(intent.getScheme())) {
						packageName = "com.kftc.bankpay.android";
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						res = true;
					}

					if (res)
						return true;

					packageName = intent.getPackage();
					if (packageName != null) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						return true;
					}
				} catch (URISyntaxException e) {

				}
			}
			// Unhandled custom schemes return false, so the WebView attempts the load itself.
			return false;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Completes the clear requested in overrideUrlLoading or onBrowserResume and resets
			// the request.
			if(url.contains("historyclear") || clearHistoryPending == true){
				browser.clearHistory();
				clearHistoryPending = false;
			}
			if(ServerConfig.use_app_splash){
				if(mSplashDialog != null){
					// The splash is closed 4600 ms after a page finishes, only while the dialog
					// still exists.
					new Handler().postDelayed(new SplashDismissRunnable(MainActivity.this), 4600);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onBrowserResume();
		// Opening the activity clears all of its notifications.
		NotificationManager notificationManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		ServerConfig.isMainActivityViewingStatus = true;
	}

	/**
	 * Shared resume logic. It waits for initApp to set UserSession.sInitialized and then shows any
	 * pending deep-link URL or reloads.
	 */
	public void onBrowserResume() {

		if(UserSession.sInitialized == false)
			return;

		if(UserSession.sInitialized) {
			// Fills in mainUrl if it is still empty after initialization.
			if (mainUrl == null || mainUrl.equals(""))
				mainUrl = RemoteClient.getInstance().getAccessTKN(true);
		}

		// A pending URL is consumed exactly once: an external view for off-host URLs, an in-app
		// load with the Authorization header for remote-host URLs.
		if(!UserSession.sNeedToShowUrl.equals("")) {
			if(!isRemoteHostUrl(UserSession.sNeedToShowUrl)) {
				// Starts the external view after 50 ms instead of inside onResume. reloadPending
				// makes the next resume reload the page.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(UserSession.sNeedToShowUrl));
						UserSession.sNeedToShowUrl = "";
						reloadPending = true;
						startActivity(browserIntent);
					}
				}, 50);
			}
			else{
				if (MainActivity.browser != null && UserSession.sInitialized == true) {
					// Remembered so onBackPressed can return from this page to the home URL when
					// the WebView has no history.
					UserSession.sAdaptedShowUrl = UserSession.sNeedToShowUrl;
					clearHistoryPending = true;
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", UserSession.sTKN);
					MainActivity.browser.loadUrl(UserSession.sNeedToShowUrl, headers);
					UserSession.sNeedToShowUrl = "";
				}
			}
		}
		else {
			// Resets the back-press counter to 1, so leaving needs two back presses after each
			// plain resume.
			UserSession.history = 1;
			// A reload happens once per request. Both flags are cleared before reloading.
			if (reloadPending || ServerConfig.sNeedToWebpageReload) {
				reloadPending = false;
				ServerConfig.sNeedToWebpageReload = false;
				if (null != MainActivity.browser)
					MainActivity.browser.reload();
			}
		}

		if (null != MainActivity.browser) {
			// Tells the page about lifecycle changes through its appStatusChanged function.
			// onBrowserStop sends 'stop'.
			MainActivity.browser.loadUrl("javascript:appStatusChanged('resume')");

		}
	}


	public void onBrowserStop() {

		if (null != MainActivity.browser) {
			MainActivity.browser.loadUrl("javascript:appStatusChanged('stop')");

		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// Before consent the splash is left open, since the consent dialog may still be pending
		// over it.
		if(agreed){
			if (mSplashDialog != null) {
				mSplashDialog.dismiss();
			}
		}
		onBrowserStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		// The theme has to be set before super.onCreate inflates any views.
		setTheme(ServerConfig.R_style);

		try {
			// Device id prefixed with "9" and passed through AppUtils.encrypt. Failures leave
			// UserSession.sAID unchanged.
			UserSession.sAID = AppUtils.encrypt("9" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		catch(Exception ex){

		}

		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
			// Permits everything on the main thread, including disk and network access, for calls
			// made later on it.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		super.onCreate(savedInstanceState);
		if (!ServerConfig.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Firebase has to be initialized before the messaging token request below.
		FirebaseApp.initializeApp(this);
		setContentView(ServerConfig.R_activity_main);
		getWindow().setBackgroundDrawableResource(ServerConfig.R_app_main_statusbar_color);


		instance = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the saved session before the deep-link and token code writes into UserSession.
		UserSession.loadContext(prefs);

		Intent intent = getIntent();
		fromExtra = intent.getStringExtra("from");

			// The login panel starts hidden. showLoginLayout reveals it.
			loginLayout = findViewById(ServerConfig.R_loginhview);
			loginLayout.setVisibility(View.GONE);
			// The skip button is only wired in login mode 1. Skipping switches to mode 2 and
			// starts the app without a login.
			if (ServerConfig.login_type == 1) {
				View skipButton = findViewById(ServerConfig.R_loginskip);
				skipButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginLayout.setVisibility(View.GONE);
						ServerConfig.login_type = 2;
						initApp(MainActivity.this);

					}
				});
			}
			{
				ImageButton loginButton = findViewById(ServerConfig.R_kakao_login_button);
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses KakaoTalk app login when it is available on the device, and web
						// account login otherwise.
						if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(MainActivity.this)) {
							login();
						} else {
							accountLogin();
						}
					}
				});
			}

		final Intent i = getIntent();
		final Uri dataUri = i.getData();
		// Deep links set UserSession.sNeedToShowUrl and mark "from" as Dummy. fromExtra was
		// captured earlier, so the splash choice below still sees the original value.
		if (dataUri != null && dataUri.isHierarchical()) {
			String dataString = getIntent().getDataString();
			if (dataString.startsWith("campingjido")) {
				getIntent().putExtra("from", "Dummy");
				UserSession.sNeedToShowUrl = "https://"+ dataString.substring(14);
			}
			else if (dataString.startsWith(getString(ServerConfig.R_kakao_scheme))) {
				// Strips the "<scheme>://kakaolink?" prefix and any double quotes, leaving the
				// target host and path.
				String targetUrl = dataString.substring((getString(ServerConfig.R_kakao_scheme) + "://kakaolink?").length());
				targetUrl = targetUrl.replaceAll("\"", "");

				// A link that points exactly at REMOTE_HOST queues nothing, so the normal main
				// page loads.
				if (!ServerConfig.REMOTE_HOST.equals(targetUrl)) {
					getIntent().putExtra("from", "Dummy");
					UserSession.sNeedToShowUrl = "https://" + targetUrl;
				}
			}
			else {
				getIntent().putExtra("from", "Dummy");
				// Any other hierarchical URI is queued as given.
				UserSession.sNeedToShowUrl =  dataString;
			}
		}
		if(fromExtra == null) {
			if(ServerConfig.use_app_splash)
				new Handler().post(new SplashRunnable(this));
			else if(sdkVersion < Build.VERSION_CODES.TIRAMISU){
				// Below API 33 the app splash is forced on for normal launches.
				ServerConfig.use_app_splash = true;
				new Handler().post(new SplashRunnable(this));
			}
		}
		// Fallback: if no push token has arrived after 15 s, setup continues without one. If the
		// token arrived first, setupMain has already run.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				if(UserSession.sFBPushID.equals(""))
					setupMain(MainActivity.this, fromExtra);
			}
		}, 15000);

		final String pkgName = AppUtils.getAppPkgName(getApplicationContext());
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}
						// Get new FCM registration token
						String token = task.getResult();

						// The agreement preference key depends on the token, so it must be set
						// before setupMain reads the stored consent.
						UserSession.sFBPushID = token;
						UserSession.PREF_KEY_AGREEMENT = "agreement" + UserSession.sFBPushID;

						FirebaseMessaging.getInstance().subscribeToTopic(pkgName);
						// Runs setup only if the 15-second fallback has not.
						if (!setupDone)
							setupMain(MainActivity.this, fromExtra);

					}
				});
	}



	/**
	 * Runs once per activity. Consent comes first: a stored consent goes straight to permissions,
	 * otherwise the agreement page and dialog are shown.
	 */
	public static void setupMain(MainActivity activity, String fromExtra){
		activity.setupDone = true;
		activity.createBrowser();

		if(UserSession.loadContextFlag(activity.prefs, UserSession.PREF_KEY_AGREEMENT) == false) {
			// Loads the agreement page with the token as pkn while message 0 shows the consent
			// dialog over it.
			browser.loadUrl(ServerConfig.REMOTE_AGREEMENT + "?pkn=" + UserSession.sFBPushID);
			activity.chkAgreeHandler.sendEmptyMessage(0);
		}
		else{
			activity.agreed = true;
			activity.requestPermissions();
		}
		if (ServerConfig.login_type == 2) {
			// Login mode 2 posts LoginPromptRunnable after the current message.
			new Handler().post(new LoginPromptRunnable(activity));
		}
		View iapButton = activity.findViewById(ServerConfig.R_iap_button);
		iapButton.setOnClickListener(new IapClickListener(activity));

		// When RemoteClient reports the server down, a maintenance notice is shown over whatever
		// loaded.
		if (RemoteClient.getInstance().isServerOK() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light));
			builder.setPositiveButton("확인", new ErrorDialogListener(activity));
			builder.setMessage("현재 서버장애로 긴급 점검 중에 있습니다. 잠시 후 다시 접속해 주시면 감사하겠습니다. 죄송합니다.").setTitle("서비스 점검중");
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Phone-number access uses READ_PHONE_NUMBERS on API 29+ and READ_PHONE_STATE below. Any
	 * denial finishes the activity.
	 */
	public final void requestPermissions(){
		PermissionListener permissionListener =
				new PermissionListener(){
					@Override
					public void onPermissionGranted(){

						MainActivity activity = MainActivity.this;
						// The phone number is derived only once. Later grants keep the stored
						// UserSession.sUPNUM.
						if (UserSession.sUPNUM.equals("") == true) {
							String phoneNum = "";

							int permissionCheck = ContextCompat.checkSelfPermission(activity,
									(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE);
							if (permissionCheck != PackageManager.PERMISSION_DENIED) {
								TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
								phoneNum = telephonyManager.getLine1Number();
								// Falls back to "9" plus the device id when the SIM reports no
								// number, and to a fixed placeholder when even that throws or
								// permission is denied.
								if (phoneNum == null || phoneNum.equals("")) {
									try {
										phoneNum = "9" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
									} catch (Exception ex) {
										phoneNum = "010-000-0000";
									}
								}
							} else {
								phoneNum = "010-000-0000";
							}
							UserSession.sUPNUM = AppUtils.cleanPhoneNumber(phoneNum);
						}
						// Posted, so the granted path continues after this callback returns.
						new Handler().post(new PermissionGrantedRunnable(activity));
					}

					@Override
					public void onPermissionDenied(List<String> deniedPermissions){
						MainActivity.this.finish();
					}
				};

		try {
			String service =
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
			TedPermission.Builder permission = null;
			// API 33 and later also request POST_NOTIFICATIONS, which older versions do not have.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				permission = TedPermission.create()
						.setPermissionListener(permissionListener)
						.setRationaleTitle("캠핑지도")
						.setRationaleConfirmText("확인")
						.setDeniedTitle("Permission denied")
						.setDeniedMessage("권한설정이 되지 않으면, 앱을 정상적으로 수행 할 수 없습니다. 설정에서 권한 설정을 요청드립니다. [설정] > [권한]")
						.setGotoSettingButtonText("설정")
						.setPermissions(service, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
				permission.check();
			} else {
				permission = TedPermission.create()
						.setPermissionListener(permissionListener)
						.setRationaleTitle("캠핑지도")
						.setRationaleConfirmText("확인")
						.setDeniedTitle("Permission denied")
						.setDeniedMessage("권한설정이 되지 않으면, 앱을 정상적으로 수행 할 수 없습니다. 설정에서 권한 설정을 요청드립니다. [설정] > [권한]")
						.setGotoSettingButtonText("설정")
						.setPermissions(service, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
				permission.check();
			}
		}
		catch(Exception ex){

		}
	}
    /**
     * Back goes through WebView history first, then leaves a deep-linked page for home, then asks
     * the page to prepare for exit before counting presses.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
    	try {
            if (browser.canGoBack()) {
                browser.goBack();
                return;
            } else if(browser.getUrl().equals(UserSession.sAdaptedShowUrl)){
				clearHistoryPending = true;
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", UserSession.sTKN);
				browser.loadUrl(ServerConfig.REMOTE_HOME_URL, headers);
				UserSession.sAdaptedShowUrl = "";
				return;
			}
    		else {
				final String script = "javascript:beforeExitApp";
				Log.d("", script);
				// Calls the page's beforeExitApp() before the exit count below.
				browser.loadUrl(script + "()");
            }
    	}
    	catch(Exception ex){
    	}

    	// Example: after a resume history is 1, so the first press shows the toast and drops it to
    	// 0, and the second press exits.
    	if(UserSession.history > 0){
			Toast.makeText(this, "한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
			UserSession.history--;
		}
		else {
			moveTaskToBack(true);
			finish();
			// Ends the whole process after finishing, so static state such as
			// UserSession.sInitialized starts fresh on the next launch.
			android.os.Process.killProcess(android.os.Process.myPid());
			super.onBackPressed();
		}
    }

    @Override
    public void onDestroy() {
    	// Saves the session before teardown, then closes the billing connection if initApp created
    	// one.
    	UserSession.saveContext(prefs);
        super.onDestroy();
        if(null != billingHelper)
            billingHelper.endConnection();
    }

    /**
     * Created in initApp only when IAP is enabled, so it can be null here.
     */
    public BillingHelper billingHelper;


    @Override
    public void onSkuListResponse(HashMap<String, ProductDetails> skuDetails) {
        this.skuDetails  = skuDetails;
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
		// Only the first product id of a purchase is recorded.
		String sku = purchase.getProducts().get(0);
		if(ServerConfig.purchase_list.contains(sku) == false)
			ServerConfig.purchase_list.add(sku);

		try {
			RemoteClient.getInstance().setAcquiredItemAllInfo(purchase);
		}
		catch(Exception ex){
		}

		// Posted on the WebView so the purchase result is handled on its thread.
		browser.post(new PurchaseRunnable(this, sku));
    }

    @Override
    public void onPurchaseHistoryResponse(List<Purchase> purchaseList) {
		if(purchaseList != null) {
			for (Purchase purchase : purchaseList) {
				String sku =  purchase.getProducts().get(0);
				// Only ids not yet in purchase_list are reported, so repeated history responses do
				// not report the same product again.
				if (!ServerConfig.purchase_list.contains(sku)) {
					ServerConfig.purchase_list.add(sku);
					try {
						RemoteClient.getInstance().updateAcquiredItemInfo(purchase);
					} catch (Exception ex) {
					}
				}
			}
		}
    }

    /**
     * Does nothing until IAP is enabled and the product details for this id have arrived through
     * onSkuListResponse.
     */
    public void launch(final String sku) {
        if(ServerConfig.USE_IAP == false)
            return;

        if(skuDetails.isEmpty() || skuDetails.containsKey(sku) == false)
            return;

        billingHelper.launchBillingFlow(this, sku);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up item is consumed with no action, and other items go to the default handling.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Null or empty ids count as disabled. On API 26+ a missing channel counts as enabled and only
     * importance NONE counts as off. Older versions always count as enabled.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if(channelId == null || channelId.isEmpty()) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            return true;
        }
    }
    /**
     * Each Kakao call passes KakaoLoginCallback a label and its own code: 0 for app login, 1 for
     * account login, 2 for a user-info request.
     */
    public void getUserInfo() {
        // 사용자 정보 요청 (기본)
        UserApiClient.getInstance().me(new KakaoLoginCallback(MainActivity.this, "getUserInfo()", 2));
    }

    public void login() {
        // 카카오톡으로 로그인
        UserApiClient.getInstance().loginWithKakaoTalk(MainActivity.this, new KakaoLoginCallback(MainActivity.this, "login()", 0));
    }

    public void accountLogin() {
        UserApiClient.getInstance().loginWithKakaoAccount(MainActivity.this, new KakaoLoginCallback(MainActivity.this, "accountLogin()", 1));
    }
    /**
     * Returns the Base64 SHA-1 digest, without line breaks, of the first signing certificate, or
     * null when the package info or digest is unavailable.
     */
    public String getKeyHash(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null)
                return null;

            for (Signature signature : packageInfo.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    Log.w("getKeyHash", "Unable to get MessageDigest. signature=" + signature, e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("getPackageInfo", "Unable to getPackageInfo");
        }
            return null;

    }

	public static MainActivity getInstance(){
		return instance;
	}

	/**
	 * Accepts only http or https URLs whose host equals REMOTE_HOST's host or ends in "." plus it.
	 * With REMOTE_HOST "example.com", m.example.com matches but badexample.com does not.
	 */
	public static boolean isRemoteHostUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null)
			return false;
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
			return false;
		String base = ServerConfig.REMOTE_HOST.contains("://") ? ServerConfig.REMOTE_HOST : "https://" + ServerConfig.REMOTE_HOST;
		String baseHost = Uri.parse(base).getHost();
		if (baseHost == null || baseHost.isEmpty())
			return false;
		host = host.toLowerCase();
		baseHost = baseHost.toLowerCase();
		return host.equals(baseHost) || host.endsWith("." + baseHost);
	}

	public static void showLoginLayout(MainActivity activity){
		// Removes the WebView background before showing the login panel over it.
		browser.setBackground(null);
		activity.loginLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs once per process: the UserSession.sInitialized flag makes repeat calls return
	 * immediately.
	 */
	public static void initApp(MainActivity activity){

		if (UserSession.sInitialized == true)
			return;
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// RemoteClient gets its context before any of its calls below.
		RemoteClient.setContext(activity);
		ServerConfig.APP_VERSION = AppUtils.getAppVersion(activity.getApplicationContext());
		if(ServerConfig.use_app_splash)
			new Handler().postDelayed(new SplashDismissRunnable(activity), 4600);

		int count = 0;

		// Waits for the push token for up to 45 × 50 ms = 2.25 s on the calling thread, then
		// continues even without it.
		while(UserSession.sFBPushID.equals("")){
			count++;
			try{Thread.sleep(50);}catch(Exception ex){}
			if(count >= 45)
				break;
		}


		activity.mainUrl = RemoteClient.getInstance().getAccessTKN(true);
		// Login mode 1 reports the Kakao account, so kakaoUser must already be set.
		if(ServerConfig.login_type == 1)
			RemoteClient.getInstance().setExLoginAccountInfo("kakao", ""+activity.kakaoUser.getId(), activity.kakaoUser.getKakaoAccount().getProfile().getNickname(), activity.kakaoUser.getKakaoAccount().getEmail(), activity.kakaoUser.getKakaoAccount().getProfile().getThumbnailImageUrl());

		// Set before the loads so onBrowserResume stops returning early.
		UserSession.sInitialized = true;
		if (activity.agreed) {
			RemoteClient.getInstance().setTermAgreement();
		}

		RemoteClient.getInstance().updateAppInfo();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", UserSession.sTKN);

		// A pending remote-host link is loaded in place. Other links open externally and the main
		// page loads behind them if consent was given. Either way the link is consumed.
		if(!UserSession.sNeedToShowUrl.equals("")) {
			if (isRemoteHostUrl(UserSession.sNeedToShowUrl)) {
				UserSession.sAdaptedShowUrl = UserSession.sNeedToShowUrl;
				browser.loadUrl(UserSession.sNeedToShowUrl, headers);
			} else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(UserSession.sNeedToShowUrl));
				activity.reloadPending = true;
				try {
					activity.startActivity(browserIntent);
				} catch (ActivityNotFoundException ex) {
				}
				if (activity.agreed)
					browser.loadUrl(activity.mainUrl, headers);
			}
			UserSession.sNeedToShowUrl = "";
		}
		else if(activity.agreed)
			browser.loadUrl(activity.mainUrl, headers);

		AppLaunchTracker.app_launched(activity);

		if(ServerConfig.USE_IAP) {
			try {
				// purchase_list must exist before BillingHelper starts, since the purchase
				// callbacks add to it.
				if(null == ServerConfig.purchase_list)
					ServerConfig.purchase_list = new ArrayList<String>();
				activity.billingHelper = new BillingHelper(activity, activity, RemoteClient.getInstance().getIAPProductList());
			}catch (Exception ex){

			}
		}
	}

	/**
	 * Records consent the same way the dialog does, then clears history so back cannot return to
	 * the agreement page.
	 */
	public void setAgreementConfirmed(){
		agreed = true;
		UserSession.saveContext(prefs, UserSession.PREF_KEY_AGREEMENT, agreed);
		Log.d("SERVERC", "setAgreementConfirmed!!");
		browser.clearHistory();
		clearHistoryPending = true;
		requestPermissions();
	}
}
