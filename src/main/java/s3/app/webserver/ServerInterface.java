/*
 * Sends the app's requests to the server through one OkHttpClient. Most methods build a JSON
 * object naming Config.REMOTE_CLASS_NAME and a method, and Util.getEncryptedJSONString turns it
 * into the pkt form field. That form is POSTed to Config.REMOTE_URL with the current
 * UserContext.sTKN as the Authorization header. The token is shared static state: getAccessTKN may
 * replace it from a response header, and several calls do nothing while it is empty. Blocking
 * methods use execute() and hold the calling thread; the others use enqueue() and only close the
 * response. updateAppInfo reads package info from the Context set through setContext. getOpenData
 * is different: it fetches any URL with a plain GET and hands the body to the page.
 */
package s3.app.webserver;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import s3.app.ui.MainActivity;
import s3.app.ui.WebViewActivity;
import s3.app.utils.Dlog;
import s3.app.utils.UserContext;
import s3.app.utils.Util;

import s3app.Config;

/**
 * Normally used as a process-wide singleton through getInstance, but the public constructor also
 * allows separate instances, each with its own client.
 */
public class ServerInterface {
    /**
     * Static, so every instance shares one Context; it stays null until setContext is called.
     */
    private static Context mCtx;
    /**
     * Built once per instance and shared by the synchronous and asynchronous calls, which reuse
     * its pooled connections.
     */
    private final OkHttpClient client;

    /**
     * Holder idiom: class initialization creates the singleton lazily on the first getInstance
     * call, and the JVM makes that creation thread-safe.
     */
    private static final class SingletonHolder {
        static final ServerInterface singleton = new ServerInterface();
    }

    public static ServerInterface getInstance() {
        return ServerInterface.SingletonHolder.singleton;
    }

    public static void setContext(Context ctx){
        mCtx = ctx;
    }

    public ServerInterface() {
        // Connect timeout is 8 s and read timeout is 7000 ms, i.e. 7 s; a stalled call surfaces as
        // an exception that the calling method catches.
        client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(7000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Returns true only when the body equals OK, ignoring case; on any failure or other body it
     * waits 2 s and tries once more through isServerOKRetry.
     */
    public boolean isServerOK() {
        boolean retval = false;
        try {
            JSONObject json = new JSONObject();
            json.put("class", Config.REMOTE_CLASS_NAME);
            json.put("method", "isServerOK");
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();
            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status becomes an exception, so it takes the same log-and-retry path
                // as a network error.
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                Headers responseHeaders = response.headers();
                // For example, a body of "ok" upper-cases to OK and passes, while "OK" followed by
                // a newline does not, since the body is not trimmed.
                retval = response.body().string().toUpperCase().equals("OK");
                if(retval) return true;
            }
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }

        try {
            // The fixed 2 s pause comes before the single retry; an interrupt cuts it short, and
            // the retry still runs.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isServerOKRetry();
    }

    /**
     * Sends the same request as isServerOK but returns false instead of retrying, so the check
     * stops after two attempts.
     */
    public boolean isServerOKRetry() {
        boolean retval = false;
        try {
            JSONObject json = new JSONObject();
            json.put("class", Config.REMOTE_CLASS_NAME);
            json.put("method", "isServerOK");
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();
            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                Headers responseHeaders = response.headers();
                retval = response.body().string().toUpperCase().equals("OK");
                if(retval) return true;
            }
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }

        return false;
    }

    /**
     * Returns the response body on success. It returns Config.REMOTE_HOME_URL instead when a token
     * exists and force is false, when the request fails, or when the body is empty.
     */
    public String getAccessTKN(boolean force) {

        String retval = Config.REMOTE_HOME_URL;
        // With force false, an existing token skips the request entirely; pass true to ask the
        // server for a new one.
        if(hasAccessToken() && !force) return retval;
        try {
            JSONObject json = new JSONObject();
            json.put("class", Config.REMOTE_CLASS_NAME);
            json.put("method", "getAccessTKN");
            json.put("ltype", "K");
            json.put("uid", UserContext.sKKOID);
            json.put("pushid", UserContext.sFBPushID);
            // sUPNUM is encrypted and sent only when it is non-empty; an encryption failure just
            // leaves out encp, and the request still goes out.
            if(!UserContext.sUPNUM.equals("")) {
                try {
                    json.put("encp", Util.encrypt(UserContext.sUPNUM));
                }catch (GeneralSecurityException gex){
                    gex.printStackTrace();
                }
            }
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();
            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String header = response.header("Authorization");
                // The shared token is replaced only when the response carries a non-empty
                // Authorization header; every later request then sends the new value.
                if(header != null && !header.equals("")) UserContext.sTKN = response.header("Authorization");
                retval = response.body().string();
            }
        }catch(Exception ex){
            Log.d("SERVERC error ", "getAccessTKN " + ex.getMessage());
        }

        // For example, a 200 reply with an empty body gives back Config.REMOTE_HOME_URL rather
        // than an empty string.
        return retval.equals("") ? Config.REMOTE_HOME_URL : retval;
    }

    public boolean hasAccessToken(){
        // sTKN must be non-null here, since equals is called on it; an empty string means there is
        // no token.
        return !UserContext.sTKN.equals("");
    }

    public void updateKakaoHashKey(String key){

        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","updateKakaoHashKey");
            json.put("hashkey", key);
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();

            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                //이런식으로 응답을 사용해야 한다. onResponse에서 responseBody 사용하고 별도로 응답을 사용하지 않으면
                //네트워크 자원을 반환하지 않으므로 connection leak이 생길 수 있다.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                    }
                }
            });
        }catch(Exception ex) {
            Dlog.d("SERVERC Exception : ", ex.getMessage());
        }
    }

    /**
     * Sends the external account profile and blocks until the status arrives; a null email or
     * thumbnail becomes an empty string, because JSONObject.put with null would drop the key.
     */
    public void setExLoginAccountInfo(String type, String uid, String n, String email, String thumbnail) {
        try {
            if (email == null) email = "";
            if (thumbnail == null)  thumbnail = "";
            JSONObject json = new JSONObject();
            json.put("class", Config.REMOTE_CLASS_NAME);
            json.put("method", "setExLoginAccountInfo");
            json.put("token", UserContext.sTKN);
            json.put("ltype", "K");
            json.put("uid", UserContext.sKKOID);
            json.put("authhost", type);
            // This second put on uid overwrites the UserContext.sKKOID value set above, so the
            // server receives the uid argument.
            json.put("uid", uid);
            json.put("nickname", n);
            json.put("email", email);
            json.put("thumbnail", thumbnail);

            if (UserContext.sFBPushID != null) json.put("pushid", UserContext.sFBPushID);
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();

            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();

            // Only the status is checked; try-with-resources closes the response without reading
            // the body.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
            }

        } catch(Exception ex) {
            Dlog.d("SERVERC Exception : ", ex.getMessage());
        }
    }

    /**
     * Needs a token and a prior setContext, since the package name and version code are read from
     * mCtx; the request is sent asynchronously.
     */
    public void updateAppInfo() {

        if(!hasAccessToken()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","updateAppInfo");
            json.put("pushid", UserContext.sFBPushID);
            json.put("pname", Util.getAppPkgName(mCtx));
            // The version code is sent as a string, e.g. 42 becomes "42".
            json.put("pcode", "" + Util.getAppPkgVersionCode(mCtx));
            try {
                // Unlike in getAccessTKN, sUPNUM is encrypted here even when it is empty.
                json.put("encp", Util.encrypt(UserContext.sUPNUM));
            }catch (GeneralSecurityException gex){
                gex.printStackTrace();
            }

            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();

            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                    }
                }
            });
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }

    }

    /**
     * Blocks for the server's answer and returns the raw body; it returns N without a request when
     * there is no token, and keeps N on any failure.
     */
    public  String getTermAgreement() {

        String retval = "N";
        if(!hasAccessToken()) return retval;
        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","getTermAgreement");
            json.put("token", UserContext.sTKN);
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();
            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                retval = response.body().string();
            }
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }
        return retval;
    }

    /**
     * Asynchronous counterpart of getTermAgreement; the caller learns nothing about whether it
     * succeeded.
     */
    public void setTermAgreement() {

        if(!hasAccessToken()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","setTermAgreement");
            json.put("token", UserContext.sTKN);
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();
            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                    }
                }
            });
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }
    }

    /**
     * Reports one billing Purchase asynchronously, sending booleans as Y or N and numbers as
     * strings, e.g. purchase state 1 becomes "1"; it does nothing without a token.
     */
    public void updateAcquiredItemInfo(Purchase purchase )throws Exception{

        if(!hasAccessToken()) return ;

        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","updateAcquiredItemInfo");
            json.put("token", UserContext.sTKN);
            json.put("pkgname", purchase.getPackageName());
            json.put("autorenew", purchase.isAutoRenewing() ? "Y" : "N");
            json.put("acknowledged", purchase.isAcknowledged() ? "Y" : "N");
            json.put("payload", purchase.getDeveloperPayload());
            json.put("sku", purchase.getSku());
            json.put("oid", purchase.getOrderId());
            json.put("ptime", "" + purchase.getPurchaseTime());
            json.put("ptoken", purchase.getPurchaseToken());
            json.put("pstate", "" + purchase.getPurchaseState());
            json.put("pushid", UserContext.sFBPushID);

            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();

            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();

            // The callback only checks the status and closes the body; a failure is printed and
            // never reaches the caller.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                    }
                }
            });
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }
    }

    /**
     * Builds the same payload as updateAcquiredItemInfo and differs only in the method name sent
     * to the server.
     */
    public void setAcquiredItemAllInfo(Purchase purchase )throws Exception{

        if(!hasAccessToken()) return ;

        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","setAcquiredItemAllInfo");
            json.put("token", UserContext.sTKN);
            json.put("pkgname", purchase.getPackageName());
            json.put("autorenew", purchase.isAutoRenewing() ? "Y" : "N");
            json.put("acknowledged", purchase.isAcknowledged() ? "Y" : "N");
            json.put("payload", purchase.getDeveloperPayload());
            json.put("sku", purchase.getSku());
            json.put("oid", purchase.getOrderId());
            json.put("ptime", "" + purchase.getPurchaseTime());
            json.put("ptoken", purchase.getPurchaseToken());
            json.put("pstate", "" + purchase.getPurchaseState());
            json.put("pushid", UserContext.sFBPushID);

            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();

            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                    }
                }
            });
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }
    }

    /**
     * Blocks and returns the comma-separated body as a list, or null on any failure, so callers
     * must check for null.
     */
    public List<String> getIAPProductList() throws  Exception{

        try {
            JSONObject json = new JSONObject();
            json.put("class",Config.REMOTE_CLASS_NAME);
            json.put("method","getIAPProductList");
            json.put("token", UserContext.sTKN);
            final RequestBody formBody = new FormBody.Builder()
                    .add("pkt", Util.getEncryptedJSONString(json))
                    .build();
            final Request request = new Request.Builder()
                    .header("Authorization", UserContext.sTKN)
                    .url(Config.REMOTE_URL)
                    .post(formBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                String retval  = response.body().string();
                // split drops trailing empty parts, e.g. "sub_a,sub_b," gives [sub_a, sub_b],
                // while an empty body gives a single empty string.
                String[] temp = retval.split(",");
                List list = new ArrayList<String>();
                // Arrays.asList returns a fixed-size list backed by the array, so add or remove on
                // the result throws.
                list = Arrays.asList(temp);
                return list;
            }
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }
        return null;
    }

    /**
     * Fetches url with a plain GET, without the encrypted packet or Authorization header, and
     * blocks until done; then it posts the body to the page's onOpenData(uuid, body).
     */
    public void getOpenData( final String uuid, final String url) {

        String data = "";
        try {
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                Headers responseHeaders = response.headers();
                data = response.body().string();
            }
        }catch(Exception ex){
            Log.d("accsss error ", ex.getMessage());
        }

        // An empty string covers both a failed fetch and an empty response, and neither one
        // reaches the page.
        if(!data.equals("")) {
            final String body = data;

            MainActivity.browser.post(new Runnable() {
                @Override
                public void run() {
                    // quote the values so fetched data cannot break out of the JS string literal, and
                    // escape % since loadUrl percent-decodes a javascript: URL before it runs
                    final String methodName = "javascript:onOpenData(" + JSONObject.quote(uuid) + "," + JSONObject.quote(body).replace("%", "\\u0025") + ")";
                    try {
                        // Picks the browser of whichever activity
                        // Config.isMainActivityViewingStatus marks as showing; any exception while
                        // loading is printed and the data is dropped.
                        if(Config.isMainActivityViewingStatus){
                            MainActivity.browser.loadUrl(methodName);
                        }else{
                            WebViewActivity.getInstance().browser.loadUrl(methodName);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
