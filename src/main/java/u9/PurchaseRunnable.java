package u9;

import org.json.JSONObject;

import s3.app.ui.MainActivity;

public class PurchaseRunnable implements Runnable {
    private final String sku;

    // Tells the main page that the product is now subscribed.
    public PurchaseRunnable(MainActivity activity, String sku) {
        this.sku = sku;
    }

    @Override
    public void run() {
        MainActivity.browser.loadUrl("javascript:onSubStatus(" + JSONObject.quote(sku) + ",'true')");
    }
}
