/*
 * Wraps one OkHttp client for talking to the app's remote server, plus one plain fetch whose
 * result is handed to a WebView as a JavaScript call. Each server call builds a JSON object naming
 * REMOTE_CLASS_NAME and a method string, turns it into the form field "pkt" with
 * AppUtils.getEncryptedJSONString, and POSTs it to REMOTE_URL with UserSession.sTKN as the
 * Authorization header. getAccessTKN writes sTKN from the response header, and hasAccessToken
 * reads it to gate most other calls, so those calls send nothing until a token has been stored.
 * Some methods block on execute() and some queue work with enqueue(); exceptions inside each
 * request block are logged rather than thrown.
 */
package app.remote;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import s3.app.ui.MainActivity;
import s3.app.ui.WebViewActivity;

import s3.app.utils.AppUtils;

import common.Logger;
import v9.UserSession;

import x9.ServerConfig;

public class RemoteClient {

    /**
     * Initialization-on-demand holder: the nested class loads only when getInstance first reads
     * INSTANCE, so the client and its OkHttpClient are built once, lazily, and class loading makes
     * that first build thread-safe.
     */
    public static final class Holder {
        public static final RemoteClient INSTANCE = new RemoteClient();
    }

    public static RemoteClient getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * context is static and shared by every caller. Among the shown methods only updateAppInfo
     * reads it, for the package name and version code, so it must be set before updateAppInfo
     * runs.
     */
    public static void setContext(Context mContext) {
        context = mContext;
    }

    /**
     * A single client is reused by every request so that connections and the dispatcher threads
     * are shared rather than rebuilt per call.
     */
    public final OkHttpClient httpClient;
    public static Context context;

    /**
     * Filled once in the constructor and sent as the "model" field by getAccessTKN.
     */
    public String deviceInfo = "";

    public RemoteClient() {

        // The SDK name is the name of the Build.VERSION_CODES field whose value is SDK_INT.
        String sdkName = "" + Build.VERSION.SDK_INT;
        // Each public field of VERSION_CODES is read and compared with SDK_INT, and a later match
        // overwrites an earlier one. If none matches, sdkName keeps the numeric string, so an
        // SDK_INT of 33 with no field equal to 33 leaves "33".
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // getInt(null) reads a static field; fields that are not ints throw, and the catch
                // just moves on to the next field.
                if (field.getInt(null) == Build.VERSION.SDK_INT) sdkName = field.getName();
            } catch (Exception e) {
                // not a static int constant
            }
        }
        // Space-joined: a maker "acme", model "X1", release "13" and sdkName "TIRAMISU" give "acme
        // X1 13 TIRAMISU".
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + sdkName;

        // The connect limit is 8 s and the read limit is 7 s, so a stalled server sends a blocking
        // call into its catch path instead of hanging the calling thread.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS) // 연결 타임아웃 설정
                .readTimeout(7000, TimeUnit.MILLISECONDS)    // 읽기 타임아웃 설정
                .build();


    }


    /**
     * @param renew true 일경우 무조건 요청, false 일경우 기존에 없을때만 요청.
     * @return 서버 응답 URL, 비어 있으면 REMOTE_HOME_URL
     */
    public String getAccessTKN(boolean renew) {

        // Default result: it is returned unchanged when a token is already held and renew is
        // false, or when the request fails before a body is read.
        String url = ServerConfig.REMOTE_HOME_URL;
        // The network is touched only when no token is stored yet or the caller forces a renewal.
        if (!hasAccessToken() || renew) {

            try {

                JSONObject pieceJson = new JSONObject();
                pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
                pieceJson.put("method", "getAccessTKN");
                pieceJson.put("aid", UserSession.sAID);
                pieceJson.put("model", deviceInfo);

                // login_type 1 sends ltype "K" with sKKOID as uid and the push id in its own
                // field; any other value sends ltype "F" with sFBPushID as uid and no separate
                // pushid.
                if (ServerConfig.login_type == 1) {
                    pieceJson.put("ltype", "K");
                    pieceJson.put("uid", UserSession.sKKOID);
                    pieceJson.put("pushid", UserSession.sFBPushID);
                } else {
                    pieceJson.put("ltype", "F");
                    pieceJson.put("uid", UserSession.sFBPushID);
                }

                // encp is added only for a non-empty sUPNUM, and an encryption failure just leaves
                // it out while the request still goes. A null sUPNUM throws here and the outer
                // catch skips the whole request.
                if (!UserSession.sUPNUM.equals("")) {
                    try {
                        pieceJson.put("encp", AppUtils.encrypt(UserSession.sUPNUM));
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                }

                FormBody formBody = new FormBody.Builder()
                        .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                        .build();

                // The header carries whatever sTKN holds at the moment, which is empty on the very
                // first request.
                Request request = new Request.Builder()
                        .header("Authorization", UserSession.sTKN)
                        .url(ServerConfig.REMOTE_URL)
                        .post(formBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    // A non-2xx status jumps to the outer catch, so url stays REMOTE_HOME_URL and
                    // sTKN is left as it was.
                    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);



                    // Get Authorization header
                    String tokenInfo = response.header("Authorization");
                    // Only a present, non-empty header replaces the stored token, so a reply
                    // without one keeps the previous token.
                    if (tokenInfo != null) {
                        if (!tokenInfo.equals(""))
                            UserSession.sTKN = response.header("Authorization");
                    }

                    // Get response body
                    url = response.body().string();

                }
            } catch (Exception e) {
                Log.d("SERVERC error ", "getAccessTKN " + e.getMessage());
            }


        }

        // An empty reply body is mapped back to the home URL, so a caller is not handed "" from a
        // successful but empty response.
        if (url.equals("")) {
            url = ServerConfig.REMOTE_HOME_URL;
        }

        return url;
    }


    /**
     * The reply body is split on commas: "a,b,c" gives [a, b, c], "a, b" keeps the space as " b",
     * trailing empty pieces are dropped ("a,b," gives [a, b]), and an empty body gives one
     * element, "".
     */
    public List<String> getIAPProductList() throws Exception {

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "getIAPProductList");
            pieceJson.put("token", UserSession.sTKN);
            pieceJson.put("aid", UserSession.sAID);

            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // Get response body
                String str = response.body().string();

                String[] items = str.split(",");

                // Arrays.asList returns a fixed-size view over the array, so add or remove on the
                // result throws UnsupportedOperationException.
                List<String> itemList = Arrays.asList(items);

                return itemList;
            }

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

        // Reached only on failure, so callers must handle a null list.
        return null;

    }


    public String getTermAgreement() {

        // "N" is the answer when there is no token or the request fails; on success the raw body
        // is returned as sent by the server.
        String str = "N";
        if (!hasAccessToken()) return str;

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "getTermAgreement");
            pieceJson.put("token", UserSession.sTKN);
            pieceJson.put("aid", UserSession.sAID);

            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                str = response.body().string();

                return str;
            }

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

        return str;

    }


    /**
     * Blocks on a plain GET to the given URL with no Authorization header and no "pkt" packing,
     * then hands a non-empty body to the page through onOpenData on the UI thread.
     */
    public void getOpenData(final String cbid, String url) {

        // Each call keeps its own data, empty until the fetch succeeds, so a failed or empty response
        // posts nothing and a later call can't change what an earlier one posts.
        String data = "";

        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                // A non-2xx status lands in the catch, so data stays empty and nothing is posted.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // Get response headers
                response.headers();

                // Get response body
                data = response.body().string();

            }

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

        if (!data.equals("")) {
            // data is assigned more than once, so the anonymous Runnable cannot capture it; this
            // final copy is what the Runnable reads.
            final String body = data;
            // post queues the script onto the thread that owns the view, which is where
            // WebView.loadUrl has to be called. MainActivity.browser must be non-null here,
            // because this line is outside the try and a null would throw to the caller.
            MainActivity.browser.post(new Runnable() {
                public void run() {
                    // With cbid "c1" and body it's, the URL becomes
                    // javascript:onOpenData('c1','it\'s').
                    String jsUrl = "javascript:onOpenData('" + cbid + "','" + escapeJs(body) + "')";

                    try {
                        // The flag picks which WebView runs the script; in both cases the Runnable
                        // itself was queued through MainActivity.browser.
                        if (ServerConfig.isMainActivityViewingStatus)
                            MainActivity.browser.loadUrl(jsUrl);
                        else WebViewActivity.getInstance().browser.loadUrl(jsUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the escapes added by the later replacements are not
        // doubled again; for example it's\n becomes it\'s\\n. U+2028 and U+2029 are escaped
        // because JavaScript treats them as line breaks inside a string literal, and % because
        // loadUrl percent-decodes a javascript: URL before it runs.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("%", "\\u0025");
    }


    /**
     * Sends the Purchase fields the server needs and returns before any response arrives, so the
     * caller gets no result. The call is skipped entirely when no token is held.
     */
    public void updateAcquiredItemInfo(final Purchase purchaseItemInfo) throws Exception {

        if (!hasAccessToken()) return;

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "updateAcquiredItemInfo");
            pieceJson.put("token", UserSession.sTKN);
            pieceJson.put("pkgname", purchaseItemInfo.getPackageName());
            // Booleans go as "Y" or "N", and the numeric fields further down go as strings.
            pieceJson.put("autorenew", purchaseItemInfo.isAutoRenewing() ? "Y" : "N");
            pieceJson.put("acknowledged", purchaseItemInfo.isAcknowledged() ? "Y" : "N");
            pieceJson.put("payload", purchaseItemInfo.getDeveloperPayload());
            // Only the first product id is sent; an empty product list throws here, and the catch
            // drops the request.
            pieceJson.put("sku", purchaseItemInfo.getProducts().get(0));
            pieceJson.put("oid", purchaseItemInfo.getOrderId());
            pieceJson.put("ptime", "" + purchaseItemInfo.getPurchaseTime());
            pieceJson.put("ptoken", purchaseItemInfo.getPurchaseToken());
            pieceJson.put("pstate", "" + purchaseItemInfo.getPurchaseState());
            pieceJson.put("pushid", UserSession.sFBPushID);
            pieceJson.put("aid", UserSession.sAID);

            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            // enqueue runs the request on OkHttp's dispatcher thread, so this method returns at
            // once and is fine to call from any thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // try-with-resources closes the body even though it is never read, which
                    // releases the connection back to the client.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        // Get response headers
                        response.headers();
                    }
                }
            });

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

    }

    /**
     * Reports the package name and version code for this install. It needs both a token and a
     * context set through setContext.
     */
    public void updateAppInfo() {

        if (!hasAccessToken()) return;

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "updateAppInfo");
            pieceJson.put("pushid", UserSession.sFBPushID);
            pieceJson.put("pname", AppUtils.getAppPkgName(context));
            // The version code is sent as a string, for example 42 as "42".
            pieceJson.put("pcode", "" + AppUtils.getAppPkgVersionCode(context));
            pieceJson.put("aid", UserSession.sAID);


            try {
                // Unlike getAccessTKN, encryption of sUPNUM is tried here without checking for an
                // empty value first.
                pieceJson.put("encp", AppUtils.encrypt(UserSession.sUPNUM));
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }


            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            // Fire-and-forget: the reply is only checked for status inside the callback.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        // Get response headers
                        response.headers();
                    }
                }
            });

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

    }

    /**
     * Queues the request and returns at once, so a getTermAgreement call made right after can run
     * before this request reaches the server and still see "N".
     */
    public void setTermAgreement() {

        if (!hasAccessToken()) return;

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "setTermAgreement");
            pieceJson.put("token", UserSession.sTKN);
            pieceJson.put("aid", UserSession.sAID);

            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        // Get response headers
                        response.headers();
                    }
                }
            });

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

    }

    /**
     * Blocks until the server replies and is not gated on hasAccessToken. A null email or
     * thumbnail becomes "" because org.json's put with a null value removes the key instead of
     * storing one.
     */
    public void setExLoginAccountInfo(String authhost, String uid, String nickName, String email, String thumbnail) {

        try {

            if (email == null) {
                email = "";
            }
            if (thumbnail == null) {
                thumbnail = "";
            }


            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "setExLoginAccountInfo");
            pieceJson.put("token", UserSession.sTKN);
            pieceJson.put("aid", UserSession.sAID);

            // ltype still follows login_type, but the uid written here is overwritten a few lines
            // below.
            if (ServerConfig.login_type == 1) {
                pieceJson.put("ltype", "K");
                pieceJson.put("uid", UserSession.sKKOID);
            } else {
                pieceJson.put("ltype", "F");
                pieceJson.put("uid", UserSession.sFBPushID);
            }

            pieceJson.put("authhost", authhost);
            // This second put replaces the uid chosen by login_type, so the caller's uid argument
            // is what gets sent.
            pieceJson.put("uid", uid);
            pieceJson.put("nickname", nickName);
            pieceJson.put("email", email);
            pieceJson.put("thumbnail", thumbnail);
            // The key is only added when the id is non-null, since a null put would just remove
            // it.
            if (UserSession.sFBPushID != null) {
                pieceJson.put("pushid", UserSession.sFBPushID);
            }

            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                // The body is never read, and a failure is only logged, so the caller cannot tell
                // whether the account info was stored.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            }

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Logger.d("SERVERC Exception : ", e.getMessage());
        }

    }

    /**
     * Queues the hash key with the install id and returns at once; it runs whether or not a token
     * is held.
     */
    public void updateKakaoHashKey(String hashkey) {

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "updateKakaoHashKey");
            pieceJson.put("hashkey", hashkey);
            pieceJson.put("aid", UserSession.sAID);


            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        // Get response headers
                        response.headers();
                    }
                }
            });

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Logger.d("SERVERC Exception : ", e.getMessage());
        }

    }


    /**
     * Blocks on up to two attempts. The body is upper-cased before the comparison, so "ok" counts
     * as true, while " OK" or "OK\n" do not. Any other outcome waits 2 s and then returns the
     * single retry's answer, so the worst case is about two request timeouts plus the pause.
     */
    public boolean isServerOK() {


        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "isServerOK");
            pieceJson.put("aid", UserSession.sAID);

            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // Get response headers
                response.headers();

                // Get response body
                String body = response.body().string().toUpperCase();

                if (body.equals("OK")) {
                    return true;
                }

            }

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }


        try {
            // An interrupt during the pause is caught and printed, and the retry still runs.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isServerOKRetry();
    }

    /**
     * One attempt with no pause and no further retry. Its packet carries the class and method but
     * no "aid", and it returns false on any failure or on any body other than "OK" in any letter
     * case.
     */
    public boolean isServerOKRetry() {


        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "isServerOK");


            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // Get response headers
                response.headers();

                // Get response body
                String body = response.body().string().toUpperCase();

                if (body.equals("OK")) {
                    return true;
                }

            }

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }


        return false;
    }


    /**
     * Builds the same fields as updateAcquiredItemInfo under a different method name and queues
     * the request without waiting for it. The call is skipped when no token is held.
     */
    public void setAcquiredItemAllInfo(final Purchase purchaseItemInfo) throws Exception {

        if (!hasAccessToken()) return;

        try {

            JSONObject pieceJson = new JSONObject();
            pieceJson.put("class", ServerConfig.REMOTE_CLASS_NAME);
            pieceJson.put("method", "setAcquiredItemAllInfo");
            pieceJson.put("token", UserSession.sTKN);
            pieceJson.put("pkgname", purchaseItemInfo.getPackageName());
            pieceJson.put("autorenew", purchaseItemInfo.isAutoRenewing() ? "Y" : "N");
            pieceJson.put("acknowledged", purchaseItemInfo.isAcknowledged() ? "Y" : "N");
            pieceJson.put("payload", purchaseItemInfo.getDeveloperPayload());
            // Only the first product id is sent, and an empty product list throws into the catch
            // below.
            pieceJson.put("sku", purchaseItemInfo.getProducts().get(0));
            pieceJson.put("oid", purchaseItemInfo.getOrderId());
            pieceJson.put("ptime", "" + purchaseItemInfo.getPurchaseTime());
            pieceJson.put("ptoken", purchaseItemInfo.getPurchaseToken());
            pieceJson.put("pstate", "" + purchaseItemInfo.getPurchaseState());
            pieceJson.put("pushid", UserSession.sFBPushID);
            pieceJson.put("aid", UserSession.sAID);


            FormBody formBody = new FormBody.Builder()
                    .add("pkt", AppUtils.getEncryptedJSONString(pieceJson))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", UserSession.sTKN)
                    .url(ServerConfig.REMOTE_URL)
                    .post(formBody)
                    .build();

            // The method returns before this callback runs; the caller has no way to learn the
            // outcome.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        // Get response headers
                        response.headers();
                    }
                }
            });

        } catch (Exception e) {
            // 예외 처리 - 던지지 않음
            Log.d("accsss error ", e.getMessage());
        }

    }


    /**
     * True for any non-empty stored token. sTKN must be non-null, because a null throws
     * NullPointerException here and reaches every gated caller.
     */
    public boolean hasAccessToken() {
        return !UserSession.sTKN.equals("");
    }

}
