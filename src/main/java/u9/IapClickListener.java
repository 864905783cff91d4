/*
 * Click handler for the purchase button: it starts buying the first product id, and does nothing
 * while billing is missing or lists no products.
 */
package u9;

import android.view.View;

import s3.app.ui.MainActivity;

public class IapClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public IapClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.billingHelper != null && !activity.billingHelper.productIds.isEmpty())
            activity.launch(activity.billingHelper.productIds.get(0));
    }
}
