package u9;

import s3.app.ui.MainActivity;
import s3.app.webserver.JavaScriptInterface;

// Tells the page that the product is now subscribed, through the bridge's own getSubStatus answer.
public class PurchaseRunnable implements Runnable {
    private final MainActivity activity;
    private final String sku;

    public PurchaseRunnable(MainActivity activity, String sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void run() {
        new JavaScriptInterface(activity).getSubStatus(sku);
    }
}
