/*
 * Runnable that shows MainActivity's login layout through the static showLoginLayout when run.
 */
package u9;

import s3.app.ui.MainActivity;

public class LoginPromptRunnable implements Runnable {
    private final MainActivity activity;

    public LoginPromptRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.showLoginLayout(activity);
    }
}
