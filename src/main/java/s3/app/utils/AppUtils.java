/*
 * Static helpers for AES-CBC encryption of text and JSON for the backend, package name and version
 * lookups, phone number normalisation and sharing to KakaoTalk. encrypt returns Base64 of the IV
 * followed by the cipher text, so a receiver splits off the first 16 bytes as the IV. The version
 * lookups return 0 or an empty string when the package info can't be read.
 */
package s3.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import x9.ServerConfig;

public class AppUtils {

    // AES-128 key shared with the backend; the remote.key setting (16 characters) replaces it.
    private static final String KEY = System.getProperty("remote.key", "s3app-remote-key");
    /**
     * Package name used both to check that KakaoTalk is installed and to aim the share intent at
     * it.
     */
    private static final String KAKAOTALK = "com.kakao.talk";

    // AES/CBC with a random IV written before the cipher text, as Base64 text.
    public static String encrypt(String text) throws GeneralSecurityException {
        // A 16-byte IV (the AES block size) is drawn fresh on every call, so equal texts give
        // different outputs.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The UTF-8 bytes of KEY must be 16, 24 or 32 long to form an AES key; any other length
        // makes init throw InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        // Example: a 20-byte text pads to 32 bytes, plus the 16-byte IV makes 48 bytes, which
        // become 64 Base64 characters on one line because of NO_WRAP.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String getEncryptedJSONString(JSONObject json) throws GeneralSecurityException {
        return encrypt(json.toString());
    }

    public static String getAppPkgName(Context context) {
        return context.getPackageName();
    }

    public static int getAppPkgVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives 0 when the package info lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String cleanPhoneNumber(String phoneNum) {
        // Example: "+82 10-1234-5678" becomes "0 10-1234-5678", then stripping non-digits gives
        // "01012345678". phoneNum must not be null.
        String number = phoneNum.startsWith("+82") ? "0" + phoneNum.substring(3) : phoneNum;
        return number.replaceAll("[^0-9]", "");
    }

    // Sends the text to KakaoTalk with a link back into the app: <kakao scheme>://kakaolink?<params>.
    public static void shareAppToKakaotalk(Context context, String text, String params) {
        try {
            // Checks only that the package is installed; if it is missing, the user gets a toast
            // and nothing is sent.
            context.getPackageManager().getPackageInfo(KAKAOTALK, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "카카오톡이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(KAKAOTALK);
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + context.getString(ServerConfig.R_kakao_scheme) + "://kakaolink?" + params);
        // NEW_TASK lets a non-Activity Context start the share.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
