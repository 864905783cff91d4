// Stand-in for Kakao's sign-in SDK (UserApiClient), which no registry here serves. It signs in only the
// account that a test or a run sets with setAccount, and fails otherwise; callbacks are shaped like the SDK's.
package com.kakao.sdk.user;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {

    private static final UserApiClient INSTANCE = new UserApiClient();
    private User account = null;
    private boolean loggedIn = false;

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    // The account that the next login signs in; null leaves none, and logs out.
    public void setAccount(User account) {
        this.account = account;
        loggedIn = false;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (account == null) {
            callback.invoke(null, new IllegalStateException("no Kakao account to sign in"));
            return;
        }
        loggedIn = true;
        callback.invoke(new OAuthToken(UUID.randomUUID().toString()), null);
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        if (loggedIn)
            callback.invoke(account, null);
        else
            callback.invoke(null, new IllegalStateException("not signed in"));
    }

    public void logout(Function1<? super Throwable, Unit> callback) {
        loggedIn = false;
        callback.invoke(null);
    }

    public void unlink(Function1<? super Throwable, Unit> callback) {
        if (!loggedIn) {
            callback.invoke(new IllegalStateException("not signed in"));
            return;
        }
        loggedIn = false;
        account = null;
        callback.invoke(null);
    }
}
