/*
 * Exposes native Android actions to scripts running in a WebView page. Each @JavascriptInterface
 * method does one of three things: starts an activity or settings screen, updates shared static
 * state, or works out a value and reports it back by loading a javascript: URL. Every reply goes
 * through callJavascript, and every caller first posts that call to MainActivity.browser's thread.
 * callJavascript then loads the script into MainActivity's browser or WebViewActivity's browser,
 * chosen by ServerConfig.isMainActivityViewingStatus. The only instance state is the Context
 * passed in; location results also land in the static latitude and longitude fields.
 */
package s3.app.webserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.kakao.sdk.user.UserApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import s3.app.ui.ImgUploadActivity;
import s3.app.ui.MainActivity;
import s3.app.ui.WebViewActivity;
import s3.app.utils.GpsInfo;
import s3.app.utils.AppUtils;

import app.remote.RemoteClient;
import v9.UserSession;
import x9.ServerConfig;

public class JavaScriptInterface {
    /**
     * Context used for permission checks, resource lookups, shared preferences and starting
     * activities.
     */
    Context mContext;

    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void getLocation() {

        final GpsInfo gps = new GpsInfo(mContext);

        // The method bails out only when both permissions are missing; either fine or coarse alone
        // is enough to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED ) {
            return;
        }

        if (gps.isGetLocation()) {
            // The posted Runnable reads these static fields when it runs, rather than capturing
            // local copies.
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            // JavascriptInterface methods run on a background thread, so WebView work is posted to
            // the browser's own thread.
            MainActivity.browser.post(new Runnable() {
                @Override
                public void run() {
                    // Both values are passed as strings, e.g. 37.5 and 127.0 produce
                    // javascript:setLocation('37.5','127.0').
                    callJavascript("javascript:setLocation('" + latitude + "','" + longitude + "')");
                }
            });
        } else {
            // The settings prompt appears only after UserSession reports it is initialized; before
            // that, a missing fix produces no feedback at all.
            if(UserSession.sInitialized){
                gps.showSettingsAlert();
            }
        }

    }
    
    /**
     * Last coordinates read by getLocation; both stay 0.0 until the first successful read.
     */
    public static double latitude, longitude;

    /**
     * Any exception from the notification manager counts as enabled, so the page is told alarms
     * are on when the state can't be read.
     */
    public boolean checkNotificationsEnabledStatus(Context context) {
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    @JavascriptInterface
    public void isNotificationEnabled() {

        // The returned string is not kept; the call only resolves the channel id resource.
        mContext.getString(ServerConfig.R_default_notification_channel_id);

        // Each request calls exactly one of isAppAlarmDisabled() or isAppAlarmEnabled() in the
        // page.
        if(!checkNotificationsEnabledStatus(mContext)){
            MainActivity.browser.post(new Runnable() {
                @Override
                public void run() {
                    callJavascript("javascript:isAppAlarmDisabled()");
                }
            });
        }else{
            MainActivity.browser.post(new Runnable() {
                @Override
                public void run() {
                    callJavascript("javascript:isAppAlarmEnabled()");
                }
            });
        }
    }

    @JavascriptInterface
    public void openSettingApp() {

        try {
            Intent intent = new Intent();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", mContext.getPackageName());
                intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
            } else{
                // Below API 21 it falls back to the general app details screen, identified by a
                // package: URI.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
            }
            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void svLI(String sLGID) {
        // Stores the login id from the page, then writes the session into the default shared
        // preferences through saveContext.
        UserSession.sLGID = sLGID;
        UserSession.saveContext(PreferenceManager.getDefaultSharedPreferences(mContext));

        Log.d("", "sLGID:" + sLGID);
    }

    @JavascriptInterface
    public void getOpenData(String uuid, String url){

        // Delegates to RemoteClient; nothing is returned to the page from here.
        RemoteClient.getInstance().getOpenData(uuid, url);
    }

    @JavascriptInterface
    public void logoutKakaoAccount(){

        // The page gets kakaoLogoutCompleted() whether or not logout reported an error, unlike the
        // unlink path below.
        UserApiClient.getInstance().logout(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable error) {

                MainActivity.browser.post(new Runnable() {
                    @Override
                    public void run() {
                        callJavascript("javascript:kakaoLogoutCompleted()");
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    @JavascriptInterface
    public void unlinkKakaoAccount(){

        UserApiClient.getInstance().unlink(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable error) {
                // On error it only logs, so the page never receives kakaoUnlinkCompleted() in that
                // case.
                if (error != null) {
                    Log.e("unlinkKakaoAccount", error.toString());
                    return Unit.INSTANCE;
                }

                MainActivity.browser.post(new Runnable() {
                    @Override
                    public void run() {
                        callJavascript("javascript:kakaoUnlinkCompleted()");
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    @JavascriptInterface
    public void openPhoneActivity(String phoneNum){

        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneNum));

        if ( ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_DENIED ) {
            mContext.startActivity(intent);
        }
    }

       @JavascriptInterface
    public void openShareActivity(String str, String params){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The two strings are joined with no separator, e.g. "See this " and "?id=7" become "See
        // this ?id=7".
        intent.putExtra(Intent.EXTRA_TEXT, str + params);
        intent.setType("text/plain");
        mContext.startActivity(intent);
    }


    @JavascriptInterface
    public void openShareKakaoActivity(String str, String params){

        AppUtils.shareAppToKakaotalk(mContext, str, params);
        }
    @JavascriptInterface
    public void openMapActivity(String lat, String lng){

        // Coordinates are inserted as given, e.g. "37.5" and "127.0" give geo:37.5,127.0.
        String url = "geo:" + lat + "," + lng;
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @JavascriptInterface
    public void imageUploadToGivenPath(String imgPath) {

        try {
            Intent intent = new Intent(mContext, ImgUploadActivity.class);
            // SINGLE_TOP reuses an instance already on top of the stack, which then receives the
            // intent through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("imgpath", imgPath);

            // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent gets
            // this imgpath as its new extra; FLAG_IMMUTABLE declares the mutability that API 31+
            // requires.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            mContext,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
            try {
                resultPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showToast(String toast) {

        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void webpageReload() {

        try {
           // This only sets a shared flag; nothing here reloads the page.
           ServerConfig.sNeedToWebpageReload = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onClicked(String text) {
        try {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // This uses request code 0 like the upload PendingIntent, but it targets a different
            // component, so neither one replaces the other.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            mContext,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
            try {
                resultPendingIntent.send();

            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

        } catch(Exception e) {

        }
    }

    @JavascriptInterface
    public void getSubStatus(String sku) {
        MainActivity.browser.post(new Runnable() {
            @Override
            public void run() {
                if (ServerConfig.purchase_list != null) {
                    String status = "false";
                    if (ServerConfig.purchase_list.contains(sku)) {
                        status = "true";
                    }
                    // The sku is JSON-quoted so quotes in it cannot end the string literal early,
                    // e.g. premium_1 in the list yields
                    // javascript:onSubStatus("premium_1",'true').
                    callJavascript("javascript:onSubStatus(" + JSONObject.quote(sku) + ",'" + status + "')");
                }
            }
        });
    }

    @JavascriptInterface
    public void openInAppPurchase(String sku){
        // Posted so the purchase flow is launched from the browser's UI thread rather than the
        // bridge thread.
        MainActivity.browser.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.getInstance().launch(sku);
            }
        });
    }

    /**
     * Loads a javascript: URL into the browser of whichever activity the flag marks as showing;
     * any exception is printed and the script is dropped.
     */
    private void callJavascript(final String script) {
        try {
            if(ServerConfig.isMainActivityViewingStatus){
                MainActivity.browser.loadUrl(script);
            }else{
                WebViewActivity.getInstance().browser.loadUrl(script);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
