package u9;

import org.json.JSONObject;

import s3.app.ui.MainActivity;

public class PurchaseRunnable implements Runnable {
    private final MainActivity activity;
    private final String sku;

    public PurchaseRunnable(MainActivity activity, String sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void run() {
        MainActivity.browser.loadUrl("javascript:onSubStatus(" + JSONObject.quote(sku) + ",'true')");
    }
}
