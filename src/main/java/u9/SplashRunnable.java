/*
 * Shows a full-screen, non-cancelable splash dialog over MainActivity and stores it in the static
 * MainActivity.mSplashDialog, where SplashDismissRunnable later finds and closes it.
 */
package u9;

import android.app.Dialog;

import s3.app.ui.MainActivity;
import x9.ServerConfig;

public class SplashRunnable implements Runnable {
    private final MainActivity activity;

    public SplashRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ServerConfig.R_splash);
        dialog.setCancelable(false);
        MainActivity.mSplashDialog = dialog;
        dialog.show();
    }
}
