/*
 * Robolectric tests of how MainActivity's WebView handles links, new windows, downloads, deep
 * links, lifecycle events and back presses, and of WebViewActivity. route and intentLink call the
 * UrlWebViewClient on the shared MainActivity.browser directly. Tests then read the started intent
 * or the browser's last loaded URL to see where each link went. Most tests first drain the
 * permission-request intent queued at startup, so getNextStartedActivity returns only what a link
 * started.
 */
package s3.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import s3.app.ui.MainActivity;
import s3.app.ui.WebViewActivity;
import s3.app.webserver.JavaScriptInterface;
import v9.UserSession;
import x9.ServerConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * Asserts whether the client handled the URL: true means the app took it, false leaves it to
     * the WebView. The URL is used as the failure message. Returns the intent started, or null.
     */
    static Intent route(MainActivity activity, String url, boolean handled) {
        MainActivity.UrlWebViewClient client = (MainActivity.UrlWebViewClient) shadowOf(MainActivity.browser).getWebViewClient();
        assertEquals(url, handled, client.shouldOverrideUrlLoading(MainActivity.browser, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksGoToTheirAppsOrScreens() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, route(activity, "sms:0101234", true).getAction());
        // Without CALL_PHONE a tel: link is handled but starts nothing; once the permission is
        // granted it starts a dial.
        assertNull(route(activity, "tel:0101234", true));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(Intent.ACTION_DIAL, route(activity, "tel:0101234", true).getAction());
        assertEquals("mailto:a@b.c", route(activity, "mailto:a@b.c", true).getDataString());
        // A link under the remote home with ?newwindow opens a new screen carrying the URL as the
        // url extra. External hosts, with or without withbrowser, go out through ACTION_VIEW.
        String family = ServerConfig.REMOTE_HOME_URL + "camp/1";
        assertEquals(family + "?newwindow", route(activity, family + "?newwindow", true).getStringExtra("url"));
        assertEquals(Intent.ACTION_VIEW, route(activity, "https://example.com/withbrowser", true).getAction());
        assertEquals("http://example.com/", route(activity, "http://example.com/", true).getDataString());
        assertEquals("https://example.com/", route(activity, "https://example.com/", true).getDataString());
        // The same home link is first opened in WebViewActivity and, on the next call, left to the
        // WebView with nothing started; the assertions depend on this order.
        assertEquals(WebViewActivity.class.getName(), route(activity, family, true).getComponent().getClassName());
        assertNull(route(activity, family, false));
        assertNull(route(activity, family + "?keepcurwin", false));
        // historyclear with keepcurwin stays in the current window, clears the browser history and
        // sets clearHistoryPending.
        route(activity, family + "?historyclear&keepcurwin", false);
        assertTrue(shadowOf(MainActivity.browser).wasClearHistoryCalled());
        assertTrue(activity.clearHistoryPending);
    }

    /**
     * Calls the WebResourceRequest overload of shouldOverrideUrlLoading with a main-frame GET that
     * has a gesture and no headers.
     */
    static boolean intentLink(String link) {
        MainActivity.UrlWebViewClient client = (MainActivity.UrlWebViewClient) shadowOf(MainActivity.browser).getWebViewClient();
        final Uri uri = Uri.parse(link);
        return client.shouldOverrideUrlLoading(MainActivity.browser, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void intentLinksFallBack() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        shadowOf(activity).getNextStartedActivity();
        String page = Launch.url(MainActivity.browser);
        assertTrue(intentLink("intent://pay#Intent;scheme=shoppay;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fpay;end"));
        assertEquals("https://example.com/pay", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(page, Launch.url(MainActivity.browser));
        // A component named in the intent: URL is not carried over; the started intent names no
        // component.
        assertTrue(intentLink("intent://pay#Intent;scheme=shoppay;component=s3.app/.ui.WebViewActivity;end"));
        assertNull(shadowOf(activity).getNextStartedActivity().getComponent());
        // With checkActivities on, starting an intent that nothing resolves fails. The test
        // registers the market page for the package as resolvable and expects that page to be
        // started instead of the uninstalled package.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bank.app"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        assertEquals(market.getData(), route(activity, "intent://pay#Intent;scheme=bankpay;package=com.bank.app;end", true).getData());
    }

    @Test
    public void windowOpenShowsTheNewWindowInWebViewActivity() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        shadowOf(activity).getNextStartedActivity();
        // The Message carries a WebViewTransport. Returning true and setting a new WebView into it
        // is how the window request is accepted.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = MainActivity.browser.new WebViewTransport();
        assertTrue(shadowOf(MainActivity.browser).getWebChromeClient().onCreateWindow(MainActivity.browser, false, true, msg));
        WebView window = ((WebView.WebViewTransport) msg.obj).getWebView();
        // In the new window, home links start an intent with the url extra and external links go
        // to the browser.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, ServerConfig.REMOTE_HOME_URL + "popup");
        assertEquals(ServerConfig.REMOTE_HOME_URL + "popup", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.com/popup");
        assertEquals("https://example.com/popup", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadsGoToDownloadManagerOrAskForStorage() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        shadowOf(activity).getNextStartedActivity();
        // At the configured level, a download is queued in DownloadManager directly.
        shadowOf(MainActivity.browser).getDownloadListener().onDownloadStart(ServerConfig.REMOTE_HOME_URL + "notice.txt", "ua", null, "text/plain", 10);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(Uri.parse(ServerConfig.REMOTE_HOME_URL + "notice.txt"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        // At SDK 32 the app asks for storage permission instead of queueing. finally restores 35,
        // the level these tests run at, so later code is not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            shadowOf(MainActivity.browser).getDownloadListener().onDownloadStart(ServerConfig.REMOTE_HOME_URL + "a.pdf", "ua", null, "application/pdf", 10);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Still one request, so the PDF was not queued.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(TedPermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinksShowOnRemoteHostElseInBrowser() throws Exception {
        // The link's query names the remote host and a path. After login skip, the browser loads
        // them as an https URL, and sAdaptedShowUrl keeps the same URL.
        String kakao = "://kakaolink?" + ServerConfig.REMOTE_HOST + "/camp/7";
        Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("kakao0123456789abcdef0123456789abcdef" + kakao)), true);
        Launch.grant();
        MainActivity activity = MainActivity.getInstance();
        activity.findViewById(ServerConfig.R_loginskip).performClick();
        Launch.idle(5);
        assertEquals("https://" + ServerConfig.REMOTE_HOST + "/camp/7", Launch.url(MainActivity.browser));
        assertEquals("https://" + ServerConfig.REMOTE_HOST + "/camp/7", UserSession.sAdaptedShowUrl);
        // A second launch with a link to another host opens that link outside through ACTION_VIEW
        // and loads home in the browser.
        Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")), true);
        Launch.grant();
        MainActivity.getInstance().findViewById(ServerConfig.R_loginskip).performClick();
        Launch.idle(5);
        assertEquals("https://example.com/news", shadowOf(MainActivity.getInstance()).getNextStartedActivity().getDataString());
        assertEquals(ServerConfig.REMOTE_HOME_URL, Launch.url(MainActivity.browser));
    }

    @Test
    public void resumeAndStopTellThePageAndReloadWhenAsked() throws Exception {
        MainActivity activity = Launch.ready();
        // onStop tells the page through appStatusChanged('stop'). webpageReload makes the next
        // onResume reload once and then report resume.
        activity.onStop();
        assertEquals("javascript:appStatusChanged('stop')", Launch.url(MainActivity.browser));
        new JavaScriptInterface(activity).webpageReload();
        activity.onResume();
        assertEquals(1, shadowOf(MainActivity.browser).getReloadInvocations());
        assertEquals("javascript:appStatusChanged('resume')", Launch.url(MainActivity.browser));
    }

    @Test
    public void backGoesBackThenHomeThenAsksThenCloses() throws Exception {
        MainActivity activity = Launch.ready();
        // Back first goes through the WebView history. With no history and sAdaptedShowUrl equal
        // to the current URL, back loads home. The next back calls beforeExitApp and shows a toast
        // without finishing, and a further press finishes the activity and kills the process.
        shadowOf(MainActivity.browser).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(MainActivity.browser).getGoBackInvocations());
        shadowOf(MainActivity.browser).setCanGoBack(false);
        UserSession.sAdaptedShowUrl = MainActivity.browser.getUrl();
        activity.onBackPressed();
        assertEquals(ServerConfig.REMOTE_HOME_URL, Launch.url(MainActivity.browser));
        activity.onResume();
        activity.onBackPressed();
        assertEquals("javascript:beforeExitApp()", Launch.url(MainActivity.browser));
        assertEquals("한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void webViewActivityShowsUrlAndTakesBridgeAnswers() throws Exception {
        MainActivity activity = Launch.ready();
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", ServerConfig.REMOTE_HOME_URL + "camp/3");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // WebViewActivity loads the url extra with the session token as the Authorization header.
        // Home links stay inside it, and external ones go to the browser.
        assertEquals(ServerConfig.REMOTE_HOME_URL + "camp/3", Launch.url(screen.browser));
        assertEquals(UserSession.sTKN, shadowOf(screen.browser).getLastAdditionalHttpHeaders().get("Authorization"));
        assertFalse(shadowOf(screen.browser).getWebViewClient().shouldOverrideUrlLoading(screen.browser, ServerConfig.REMOTE_HOME_URL + "camp/4"));
        assertTrue(shadowOf(screen.browser).getWebViewClient().shouldOverrideUrlLoading(screen.browser, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(screen).getNextStartedActivity().getDataString());
        // A bridge built on this screen answers into the screen's own browser; after ready, a
        // product that was not purchased answers 'false'.
        new JavaScriptInterface(screen).getSubStatus("premium_monthly");
        Launch.idle(1);
        assertEquals("javascript:onSubStatus(\"premium_monthly\",'false')", Launch.url(screen.browser));
        // Back with no history finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
