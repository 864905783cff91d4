/*
 * Robolectric tests that call JavaScriptInterface methods directly on a MainActivity started
 * through Launch, then check what each call produced. The result may be the last javascript: URL
 * loaded into the shared MainActivity.browser, the next intent the activity started, a toast, a
 * dialog or stored state. Each test gets its activity from Launch.start or Launch.ready, which
 * reset the static session and config fields first. Bridge answers reach the page through the main
 * looper, so answer() advances it before reading the URL.
 */
package s3.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import backend.Backend;
import kotlin.Unit;
import s3.app.ui.ImgUploadActivity;
import s3.app.ui.MainActivity;
import s3.app.webserver.JavaScriptInterface;
import v9.UserSession;
import x9.ServerConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Advances the main looper by one second so an answer posted to the main thread gets loaded,
     * then returns the last URL the shared browser loaded. A call that loads nothing leaves the
     * previous URL in place, and getSubStatusAnswersFromPurchaseList relies on that.
     */
    static String answer() {
        Launch.idle(1);
        return Launch.url(MainActivity.browser);
    }

    @Test
    public void getLocationAnswersLastFixOrAsksForSettings() throws Exception {
        // Uses ready rather than start, so the location permissions have been granted and the app
        // is past login before the bridge asks for a fix.
        MainActivity activity = Launch.ready();
        LocationManager lm = activity.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        // With GPS enabled and a last known fix, the answer is setLocation with both coordinates
        // as quoted strings: 37.5 and 127.25 become '37.5','127.25'.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        new JavaScriptInterface(activity).getLocation();
        assertEquals("javascript:setLocation('37.5','127.25')", answer());
        // With both GPS and network disabled, a dialog appears instead of an answer, and its
        // positive button is expected to open the system location source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new JavaScriptInterface(activity).getLocation();
        // Idling first lets posted work run before the latest dialog is read.
        Launch.idle(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationStatusAndSettings() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        JavaScriptInterface bridge = new JavaScriptInterface(activity);
        bridge.isNotificationEnabled();
        // The first call expects the enabled callback under the shadow's default notification
        // state; turning notifications off on the shadow NotificationManager switches the answer
        // to the disabled callback.
        assertEquals("javascript:isAppAlarmEnabled()", answer());
        shadowOf(activity.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        bridge.isNotificationEnabled();
        assertEquals("javascript:isAppAlarmDisabled()", answer());
        // Drains the permission-request intent that startup left queued, so the next read returns
        // the intent openSettingApp starts.
        shadowOf(activity).getNextStartedActivity();
        bridge.openSettingApp();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen must be the app notification settings for this package, named in
        // EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void svLIKeepsTheLoginIdForTheNextStart() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        new JavaScriptInterface(activity).svLI("camper01");
        // Clearing the static field and reloading from default shared preferences proves that svLI
        // persisted the id, rather than only keeping it in memory.
        UserSession.sLGID = "";
        UserSession.loadContext(PreferenceManager.getDefaultSharedPreferences(activity));
        assertEquals("camper01", UserSession.sLGID);
    }

    @Test
    public void getOpenDataHandsEachCallItsOwnFile() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        JavaScriptInterface bridge = new JavaScriptInterface(activity);
        bridge.getOpenData("u1", ServerConfig.REMOTE_HOME_URL + "notice.txt");
        bridge.getOpenData("u2", ServerConfig.REMOTE_HOME_URL);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:onOpenData('u1','notice: the backend replacement serves this file as it is; see /search?q=camp\\u002520site\\n')",
                Launch.url(MainActivity.browser));
        assertTrue(answer().startsWith("javascript:onOpenData('u2','<!DOCTYPE html>"));
    }

    @Test
    public void kakaoLogoutAndUnlinkAnswerThePage() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        JavaScriptInterface bridge = new JavaScriptInterface(activity);
        // A logged-in account lets the first unlink complete. After logout, a further unlink is
        // expected to answer with the logout callback instead of the unlink one.
        UserApiClient.getInstance().setAccount(new User(7L, null));
        UserApiClient.getInstance().loginWithKakaoAccount(activity, (token, error) -> Unit.INSTANCE);
        bridge.unlinkKakaoAccount();
        assertEquals("javascript:kakaoUnlinkCompleted()", answer());
        bridge.logoutKakaoAccount();
        assertEquals("javascript:kakaoLogoutCompleted()", answer());
        bridge.unlinkKakaoAccount();
        assertEquals("javascript:kakaoLogoutCompleted()", answer());
    }

    @Test
    public void phoneShareKakaoShareAndMap() throws Exception {
        MainActivity activity = Launch.ready();
        JavaScriptInterface bridge = new JavaScriptInterface(activity);
        // The number becomes a tel: URI on an ACTION_DIAL intent.
        bridge.openPhoneActivity("0101234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0101234"), dial.getData());
        // The two arguments are joined without a separator: "Look " plus "here" gives "Look here"
        // only because of the trailing space in the first.
        bridge.openShareActivity("Look ", "here");
        assertEquals("Look here", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Without the talk package installed, no share intent starts and a toast appears instead.
        // Installing a PackageInfo for it on the shadow package manager makes the second call
        // start a share aimed at that package.
        bridge.openShareKakaoActivity("Camp", "localhost/camp/1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("카카오톡이 설치되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());
        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        shadowOf(activity.getPackageManager()).installPackage(talk);
        bridge.openShareKakaoActivity("Camp", "localhost/camp/1");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", share.getPackage());
        // The share text is the title, a newline, then the scheme string resource, ://kakaolink?
        // and the link exactly as passed.
        assertEquals("Camp\n" + activity.getString(ServerConfig.R_kakao_scheme) + "://kakaolink?localhost/camp/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // Latitude and longitude are joined into a geo: URI as latitude,longitude.
        bridge.openMapActivity("37.5", "127.2");
        assertEquals("geo:37.5,127.2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void imageUploadSendsThePickedImageAndReloads() throws Exception {
        MainActivity activity = Launch.ready();
        new JavaScriptInterface(activity).imageUploadToGivenPath(ServerConfig.REMOTE_HOME_URL + "upload/profile");
        Intent start = shadowOf(activity).getNextStartedActivity();
        // ImgUploadActivity is built from the very intent the bridge started, so the upload path
        // it was given travels with it.
        ImgUploadActivity upload = Robolectric.buildActivity(ImgUploadActivity.class, start).setup().get();
        // A small temporary file stands for the picked image; the assertion compares its exact
        // bytes with what the backend stored.
        File image = File.createTempFile("pick", ".png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 0, 1});
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivering RESULT_OK with a file URI for the GET_CONTENT request triggers the upload.
        // The backend keys uploads by path only, so the key is /upload/profile without the host.
        shadowOf(upload).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Backend.uploads.get("/upload/profile"));
        assertTrue(upload.isFinishing());
        // After the upload screen finishes, resuming the main activity is expected to reload the
        // browser exactly once.
        activity.onResume();
        assertEquals(1, shadowOf(MainActivity.browser).getReloadInvocations());
    }

    @Test
    public void toastAndClickedBringBackTheApp() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        // Drains the intent queued at startup so the later read sees only what onClicked starts.
        shadowOf(activity).getNextStartedActivity();
        JavaScriptInterface bridge = new JavaScriptInterface(activity);
        bridge.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // onClicked is expected to start MainActivity by explicit component.
        bridge.onClicked("x");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getSubStatusAnswersFromPurchaseList() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        JavaScriptInterface bridge = new JavaScriptInterface(activity);
        // Launch.start leaves purchase_list null, so getSubStatus loads nothing and the last URL
        // stays the same. Once the list holds the product id, the answer is onSubStatus with the
        // id double-quoted and 'true' single-quoted.
        String before = answer();
        bridge.getSubStatus("premium_monthly");
        assertEquals(before, answer());
        ServerConfig.purchase_list = new ArrayList<String>();
        ServerConfig.purchase_list.add("premium_monthly");
        bridge.getSubStatus("premium_monthly");
        assertEquals("javascript:onSubStatus(\"premium_monthly\",'true')", answer());
    }
}
