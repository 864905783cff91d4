/*
 * Closes the shared splash dialog if it is still showing and the activity isn't finishing, then
 * clears the static reference, so a later run does nothing.
 */
package u9;

import s3.app.ui.MainActivity;

public class SplashDismissRunnable implements Runnable {
    private final MainActivity activity;

    public SplashDismissRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (MainActivity.mSplashDialog != null && MainActivity.mSplashDialog.isShowing() && !activity.isFinishing())
            MainActivity.mSplashDialog.dismiss();
        MainActivity.mSplashDialog = null;
    }
}
