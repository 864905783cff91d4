/*
 * Receives Kakao SDK results as a Kotlin function of result and error. An error is only logged,
 * and the outcome depends on result alone. For kinds other than 2, any non-null result leads to
 * getUserInfo and a null result does nothing. For kind 2, null shows the login layout. A User is
 * stored on the activity, with its id in UserSession.sKKOID, then the login layout is hidden and
 * InitRunnable is posted.
 */
package u9;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import s3.app.ui.InitRunnable;
import s3.app.ui.MainActivity;
import v9.UserSession;

// Callback of the Kakao login (kind 0: KakaoTalk, 1: account) and of the user request (kind 2).
public class KakaoLoginCallback implements Function2<Object, Throwable, Unit> {
    private final MainActivity activity;
    private final String name;
    private final int kind;

    public KakaoLoginCallback(MainActivity activity, String name, int kind) {
        this.activity = activity;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object result, Throwable error) {
        if (error != null)
            Log.e("KakaoLogin", name + " failed", error);
        if (kind != 2) {
            if (result != null)
                activity.getUserInfo();
        } else if (result == null) {
            MainActivity.showLoginLayout(activity);
        } else {
            // The cast expects kind 2 results to be Kakao User objects.
            User user = (User) result;
            activity.kakaoUser = user;
            UserSession.sKKOID = "" + user.getId();
            activity.loginLayout.setVisibility(View.GONE);
            new Handler().post(new InitRunnable(activity));
        }
        return Unit.INSTANCE;
    }
}
