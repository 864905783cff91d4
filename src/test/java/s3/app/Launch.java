/*
 * Resets the app's static state, starts MainActivity under Robolectric and drives it through
 * consent, permissions and login for the tests. The static initializer starts the Backend when the
 * class is first initialized. Each start clears Backend.calls and the UserSession and ServerConfig
 * statics, so one test's login or purchases don't carry into the next. grant expects the
 * permission request that start queued, and ready runs start, grant and the login skip in that
 * order.
 */
package s3.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.kakao.sdk.user.UserApiClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.Backend;
import s3.app.ui.MainActivity;
import v9.UserSession;
import x9.ServerConfig;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the system does, with the backend replacement, from a fresh process's state. */
public class Launch {

    static {
        // A static initializer cannot throw a checked exception, so a failed backend start is
        // rethrown unchecked; class initialization then fails and any test using Launch errors.
        try {
            Backend.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainActivity start(Intent intent, boolean agreed) throws Exception {
        // Cleared so call() sees only requests from this launch.
        Backend.calls.clear();
        // Session strings go back to empty rather than null, and sInitialized to false, so the app
        // sees a process that has never logged in.
        UserSession.sAID = UserSession.sTKN = UserSession.sKKOID = UserSession.sFBPushID = UserSession.sUPNUM = "";
        UserSession.sLGID = UserSession.sNeedToShowUrl = UserSession.sAdaptedShowUrl = "";
        UserSession.sInitialized = false;
        UserSession.history = 0;
        // StartTest expects login skip to change this from 1 to 2.
        ServerConfig.login_type = 1;
        ServerConfig.isMainActivityViewingStatus = true;
        ServerConfig.sNeedToWebpageReload = false;
        // A null list makes getSubStatus answer nothing, as BridgeTest checks.
        ServerConfig.purchase_list = null;
        // No account is set, so a Kakao login fails unless a test sets one.
        UserApiClient.getInstance().setAccount(null);
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before the activity below reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(UserSession.PREF_KEY_AGREEMENT, agreed).commit();
        // Sets up TedPermission's content provider under the s3.app.tedpermissionprovider
        // authority before the activity asks for permissions.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "s3.app.tedpermissionprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Sixteen seconds of looper time let delayed startup work posted on the main looper run
        // before the caller looks.
        idle(16);
        return activity;
    }

    /** Grants the asked permissions and lets TedPermission answer. */
    public static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted in the shadow application first, so the
        // TedPermissionActivity built from the app's queued intent finds them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(TedPermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(1);
    }

    /** A started app past login (skip) and initApp. */
    public static MainActivity ready() throws Exception {
        MainActivity activity = start(new Intent(), true);
        grant();
        // Takes the skip path instead of Kakao, then idles five seconds for the work that follows.
        activity.findViewById(ServerConfig.R_loginskip).performClick();
        idle(5);
        return activity;
    }

    public static void idle(int seconds) {
        // idleFor runs every main-looper task due within the span, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The call that the backend received for the method, waiting for it up to 5 s. */
    public static JSONObject call(String method) throws Exception {
        // The backend records calls on another thread, so this polls 100 times at 50 ms and reads
        // the list under its lock. Null means the method never arrived, and tests use that to
        // assert a call was not made.
        for (int i = 0; i < 100; i++) {
            synchronized (Backend.calls) {
                for (JSONObject c : Backend.calls)
                    if (c.getString("method").equals(method))
                        return c;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static String url(WebView web) {
        // The last loaded URL includes javascript: calls, which is how tests read bridge answers
        // and page notifications.
        return shadowOf(web).getLastLoadedUrl();
    }
}
