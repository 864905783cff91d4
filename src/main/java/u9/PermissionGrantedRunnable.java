/*
 * Next step once permissions are granted: login_type 1 fetches the user info first, and any other
 * type posts InitRunnable straight to the current thread's Handler.
 */
package u9;

import android.os.Handler;

import s3.app.ui.InitRunnable;
import s3.app.ui.MainActivity;
import x9.ServerConfig;

public class PermissionGrantedRunnable implements Runnable {
    private final MainActivity activity;

    public PermissionGrantedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (ServerConfig.login_type == 1)
            activity.getUserInfo();
        else
            new Handler().post(new InitRunnable(activity));
    }
}
