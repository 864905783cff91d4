/*
 * Adapts MainActivity.initApp to a Runnable so the startup step can be posted to a Handler or
 * another thread.
 */
package s3.app.ui;

public class InitRunnable implements Runnable {
    private final MainActivity activity;

    public InitRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.initApp(activity);
    }
}
