/*
 * Robolectric tests of the launch sequence: the consent dialog, the permission request, Kakao or
 * skip login, the server-down dialog, exit paths and the rate prompt. Each test starts through
 * Launch with the agreement flag stored as needed. It then checks what the app did from dialogs,
 * the shared browser's last URL, started intents and the requests the backend recorded.
 */
package s3.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import s3.app.ui.MainActivity;
import v9.UserSession;
import x9.ServerConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsConsentOverAgreementPageAndYesNeedsAllBoxes() throws Exception {
        // With no agreement stored, the splash stays up, the browser loads the agreement page with
        // an empty pkn, and the server check still runs.
        MainActivity activity = Launch.start(new Intent(), false);
        assertTrue(MainActivity.mSplashDialog.isShowing());
        assertEquals(ServerConfig.REMOTE_AGREEMENT + "?pkn=", Launch.url(MainActivity.browser));
        assertNotNull(Launch.call("isServerOK"));
        // Yes is enabled only while all three boxes are checked. Two of three leaves it off, the
        // third turns it on, and unchecking one turns it off again. The box is re-checked before
        // Yes is clicked.
        Dialog dlg = ShadowDialog.getLatestDialog();
        View yes = dlg.findViewById(ServerConfig.R_agreementYes);
        dlg.findViewById(ServerConfig.R_posCheckBox).performClick();
        dlg.findViewById(ServerConfig.R_pnumCheckBox).performClick();
        assertFalse(yes.isEnabled());
        dlg.findViewById(ServerConfig.R_p14CheckBox).performClick();
        assertTrue(yes.isEnabled());
        dlg.findViewById(ServerConfig.R_pnumCheckBox).performClick();
        assertFalse(yes.isEnabled());
        dlg.findViewById(ServerConfig.R_pnumCheckBox).performClick();
        yes.performClick();
        // Yes stores the agreement flag and moves straight on to the permission request.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(UserSession.PREF_KEY_AGREEMENT, false));
        assertEquals(TedPermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedKakaoLoginRunsInitAppWithTheIssuedToken() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        // With agreement already stored, the latest dialog is the splash rather than the consent
        // dialog.
        assertSame(MainActivity.mSplashDialog, ShadowDialog.getLatestDialog());
        // The line number is expected normalized once permissions are granted: +82 10-1234-5678
        // loses the country code and separators and gains a leading 0, giving 01012345678.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+82 10-1234-5678");
        Launch.grant();
        assertEquals("01012345678", UserSession.sUPNUM);
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        // A user with id 4242 and nickname camper, together with an installed talk package, lets
        // the login button succeed.
        UserApiClient.getInstance().setAccount(new User(4242L, new Account("a@b.c", new Profile("camper", null))));
        android.content.pm.PackageInfo talk = new android.content.pm.PackageInfo();
        talk.packageName = "com.kakao.talk";
        shadowOf(activity.getPackageManager()).installPackage(talk);
        activity.findViewById(ServerConfig.R_kakao_login_button).performClick();
        Launch.idle(5);
        assertEquals(View.GONE, activity.loginLayout.getVisibility());
        // The token request carries ltype K and the user id as the string 4242. Its model field is
        // expected to end with a space and VANILLA_ICE_CREAM under this Robolectric configuration.
        JSONObject tkn = Launch.call("getAccessTKN");
        assertEquals("K", tkn.getString("ltype"));
        assertEquals("4242", tkn.getString("uid"));
        assertTrue(tkn.has("encp"));
        assertTrue(tkn.getString("model").endsWith(" VANILLA_ICE_CREAM"));
        // After the token, the nickname, the term agreement and the app info are sent; home then
        // loads with the issued token as the Authorization header.
        assertEquals("camper", Launch.call("setExLoginAccountInfo").getString("nickname"));
        assertNotNull(Launch.call("setTermAgreement"));
        assertNotNull(Launch.call("updateAppInfo"));
        assertEquals(ServerConfig.REMOTE_HOME_URL, Launch.url(MainActivity.browser));
        assertEquals(UserSession.sTKN, shadowOf(MainActivity.browser).getLastAdditionalHttpHeaders().get("Authorization"));
        assertFalse(UserSession.sTKN.isEmpty());
    }

    @Test
    public void kakaoLoginWithoutAccountKeepsLoginLayout() throws Exception {
        // Launch.start cleared the account, so the login fails: the layout stays visible and the
        // session is not initialized.
        MainActivity activity = Launch.start(new Intent(), true);
        Launch.grant();
        activity.findViewById(ServerConfig.R_kakao_login_button).performClick();
        Launch.idle(5);
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        assertFalse(UserSession.sInitialized);
    }

    @Test
    public void skipLogsInWithoutKakao() throws Exception {
        Launch.ready();
        // Skip sets login_type to 2, sends ltype F and sends no account info call.
        assertEquals(2, ServerConfig.login_type);
        assertEquals("F", Launch.call("getAccessTKN").getString("ltype"));
        assertNull(Launch.call("setExLoginAccountInfo"));
        assertEquals(ServerConfig.REMOTE_HOME_URL, Launch.url(MainActivity.browser));
        // The splash field is null once home is shown.
        assertNull(MainActivity.mSplashDialog);
        // A fresh MainActivity built without Launch.start shows the login layout again after
        // startup.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.idle(16);
        assertEquals(View.VISIBLE, again.loginLayout.getVisibility());
    }

    @Test
    public void noClosesTheApp() throws Exception {
        MainActivity activity = Launch.start(new Intent(), false);
        // No on the consent dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(ServerConfig.R_agreementNo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsCloseTheApp() throws Exception {
        MainActivity activity = Launch.start(new Intent(), true);
        // Builds the permission activity from the intent the app queued and answers every request
        // with -1, PackageManager.PERMISSION_DENIED; the negative button of the dialog that
        // follows then closes the app.
        TedPermissionActivity ted = org.robolectric.Robolectric.buildActivity(TedPermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(ted).getLastRequestedPermission();
        int[] res = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(res, -1);
        ted.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idle(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsDialogWhoseButtonCloses() throws Exception {
        // Stopping the backend makes the startup server check fail. finally restarts it, since
        // Launch starts the backend only once per process and later tests need it.
        Backend.stop();
        try {
            MainActivity activity = Launch.start(new Intent(), true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launch.idle(1);
            assertTrue(activity.isFinishing());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void setAgreementConfirmedStoresAgreementAndAsksPermissions() throws Exception {
        MainActivity activity = Launch.start(new Intent(), false);
        // Calling setAgreementConfirmed directly is expected to have the same effect as Yes.
        activity.setAgreementConfirmed();
        assertTrue(UserSession.loadContextFlag(PreferenceManager.getDefaultSharedPreferences(activity), UserSession.PREF_KEY_AGREEMENT));
        assertEquals(TedPermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateAppAfterEnoughLaunchesUntilNever() throws Exception {
        MainActivity activity = Launch.ready();
        // After ready, three further counted launches show no dialog and the fourth shows the rate
        // prompt. Rating opens the market page for s3.app, and after that a further launch shows
        // nothing.
        for (int i = 0; i < 3; i++)
            v9.AppLaunchTracker.app_launched(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        v9.AppLaunchTracker.app_launched(activity);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle(1);
        assertEquals("market://details?id=s3.app", shadowOf(activity).getNextStartedActivity().getDataString());
        // Clears the latest dialog so the null check below only passes if no new prompt appeared.
        ShadowAlertDialog.reset();
        v9.AppLaunchTracker.app_launched(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
