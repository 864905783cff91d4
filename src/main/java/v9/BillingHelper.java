/*
 * Wraps a BillingClient for subscription products. The constructor connects, and once setup
 * reports OK it asks for the details of the given product ids and for the subscriptions already
 * owned, passing both to the BillingListener. New purchases arrive in onPurchasesUpdated, which
 * acknowledges each purchased, unacknowledged one and reports it. launchBillingFlow works only for
 * ids whose details are already in productDetails, so it does nothing before the details query has
 * answered.
 */
package v9;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// Subscriptions through Google Play Billing: product details, owned purchases, new purchases.
public class BillingHelper implements PurchasesUpdatedListener {

    /**
     * Receives billing results; onSkuListResponse gets the whole cached map each time, not only
     * the new entries.
     */
    public interface BillingListener {
        void onSkuListResponse(HashMap<String, ProductDetails> skuDetails);
        void onPurchaseCompleted(Purchase purchase);
        void onPurchaseHistoryResponse(List<Purchase> purchaseList);
    }

    private static final String TAG = "BillingHelper";
    /**
     * Never null: a null argument becomes an empty ArrayList, and a non-null list is kept as the
     * same object.
     */
    public final List<String> productIds;
    /**
     * Filled by details responses, keyed by product id, and read by launchBillingFlow. It is
     * public, so entries can also be put in from outside.
     */
    public final HashMap<String, ProductDetails> productDetails = new HashMap<String, ProductDetails>();
    private final BillingListener listener;
    private final BillingClient billingClient;

    public BillingHelper(Activity activity, BillingListener listener, List<String> productIds) {
        this.listener = listener;
        this.productIds = productIds == null ? new ArrayList<String>() : productIds;
        // setListener(this) routes new purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "billing setup: " + result.getResponseCode());
                // Both queries run only after a successful setup; on failure or disconnect they
                // don't run and no retry follows.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String id : productIds) {
            // Empty ids are skipped; if none remain, no query is sent and onSkuListResponse is
            // never called.
            if (!id.isEmpty())
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        if (products.isEmpty())
            return;
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
                // The result code isn't checked; returned details are merged into the map, and a
                // repeated id overwrites its earlier entry.
                for (ProductDetails details : list)
                    productDetails.put(details.getProductId(), details);
                listener.onSkuListResponse(productDetails);
            }
        });
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // Passes the owned purchases on as they are, whatever the result code.
                listener.onPurchaseHistoryResponse(purchases);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancellations and errors are dropped whole, for example a USER_CANCELED result with a
        // purchase in it.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        for (Purchase purchase : purchases) {
            // Example: for [monthly purchased and unacknowledged, yearly acknowledged], only
            // monthly is acknowledged and reported. Pending purchases are skipped too.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged())
                continue;
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                    Log.d(TAG, "acknowledge: " + ackResult.getResponseCode());
                }
            });
            // Reported at once, without waiting for the acknowledgement's answer, which is only
            // logged.
            listener.onPurchaseCompleted(purchase);
        }
    }

    public void launchBillingFlow(Activity activity, String productId) {
        ProductDetails details = productDetails.get(productId);
        if (details == null)
            return;
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        // Takes the first offer's token; with no offers, none is set.
        if (offers != null && !offers.isEmpty())
            params.setOfferToken(offers.get(0).getOfferToken());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params.build())).build();
        // The result is only logged, as "launchBillingFlow <id>: <code>".
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        Log.d(TAG, "launchBillingFlow " + productId + ": " + result.getResponseCode());
    }

    public void endConnection() {
        // Closes the client's connection.
        billingClient.endConnection();
    }
}
