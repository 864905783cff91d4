/*
 * Robolectric tests of the billing and remote paths, run on the activity from Launch.ready and a
 * local Backend that records the calls it receives in Backend.calls. Purchases are built from JSON
 * so their product, token and acknowledged state can be chosen, and billing callbacks are invoked
 * directly. The tests check that new purchases reach purchase_list, the backend and the page, and
 * that owned purchases are sent once. They also check that the button and the page start the flow
 * only for products with details, and that remote calls get the backend's answers and yield null
 * while it is stopped.
 */
package s3.app;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import app.remote.RemoteClient;
import backend.Backend;
import s3.app.ui.MainActivity;
import s3.app.webserver.JavaScriptInterface;
import x9.ServerConfig;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    static Purchase purchase(String sku, boolean acknowledged) throws Exception {
        // purchaseState 0 is read as PURCHASED; the token is "pt-" plus the sku, which the first
        // test checks as ptoken.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"s3.app\",\"productId\":\"" + sku + "\",\"purchaseTime\":5,"
                + "\"purchaseState\":0,\"purchaseToken\":\"pt-" + sku + "\",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static int count(String method) throws Exception {
        // Sleeps 300 ms first, giving calls sent from other threads time to reach the backend.
        Thread.sleep(300);
        int n = 0;
        // Counts over an array copy of the recorded calls.
        for (JSONObject c : Backend.calls.toArray(new JSONObject[0]))
            n += c.getString("method").equals(method) ? 1 : 0;
        return n;
    }

    @Test
    public void purchaseReachesListBackendAndPage() throws Exception {
        MainActivity activity = Launch.ready();
        assertEquals(Arrays.asList("premium_monthly", "premium_yearly"), activity.billingHelper.productIds);
        // USER_CANCELED must be ignored, so yearly never reaches purchase_list.
        activity.billingHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), Collections.singletonList(purchase("premium_yearly", false)));
        // Monthly is unacknowledged and gets reported, while yearly is already acknowledged and
        // skipped, so purchase_list holds only monthly.
        activity.billingHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase("premium_monthly", false), purchase("premium_yearly", true)));
        assertEquals(Collections.singletonList("premium_monthly"), ServerConfig.purchase_list);
        JSONObject sent = Launch.call("setAcquiredItemAllInfo");
        assertEquals("premium_monthly", sent.getString("sku"));
        assertEquals("pt-premium_monthly", sent.getString("ptoken"));
        // The page's answer goes through the bridge's onSubStatus call with the sku and 'true'.
        assertEquals("javascript:onSubStatus(\"premium_monthly\",'true')", BridgeTest.answer());
    }

    @Test
    public void ownedPurchasesReachBackendOnce() throws Exception {
        MainActivity activity = Launch.ready();
        // The same purchase is passed twice, but the count below expects a single
        // updateAcquiredItemInfo call.
        activity.onPurchaseHistoryResponse(Arrays.asList(purchase("premium_yearly", true), purchase("premium_yearly", true)));
        assertEquals("premium_yearly", Launch.call("updateAcquiredItemInfo").getString("sku"));
        assertEquals(1, count("updateAcquiredItemInfo"));
        assertTrue(ServerConfig.purchase_list.contains("premium_yearly"));
    }

    @Test
    public void iapButtonAndPageLaunchFlowForKnownProduct() throws Exception {
        MainActivity activity = Launch.ready();
        // No details are cached yet, so this click adds no launch log line.
        activity.findViewById(ServerConfig.R_iap_button).performClick();
        // Details are built by reflection from JSON with one offer, so the flow gets an offer
        // token.
        ProductDetails details = ReflectionHelpers.callConstructor(ProductDetails.class, ReflectionHelpers.ClassParameter.from(String.class,
                "{\"productId\":\"premium_monthly\",\"type\":\"subs\",\"title\":\"Monthly\",\"name\":\"Monthly\",\"description\":\"\","
                + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-1\",\"basePlanId\":\"m\",\"pricingPhases\":[],\"offerTags\":[]}]}"));
        activity.billingHelper.productDetails.put("premium_monthly", details);
        activity.onSkuListResponse(activity.billingHelper.productDetails);
        activity.findViewById(ServerConfig.R_iap_button).performClick();
        new JavaScriptInterface(activity).openInAppPurchase("premium_monthly");
        new JavaScriptInterface(activity).openInAppPurchase("premium_yearly");
        Launch.idle(1);
        int launches = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingHelper"))
            launches += item.msg.startsWith("launchBillingFlow premium_monthly") ? 1 : 0;
        // Two launches are expected, from the second click and from the page's monthly request;
        // yearly has no details and logs nothing.
        assertEquals(2, launches);
    }

    @Test
    public void remoteCallsAnsweredByBackend() throws Exception {
        MainActivity activity = Launch.ready();
        RemoteClient remote = RemoteClient.getInstance();
        remote.getAccessTKN(true);
        assertEquals("N", remote.getTermAgreement());
        // Clears the recorded calls, so the check below sees only the setTermAgreement sent by
        // this test.
        Backend.calls.clear();
        remote.setTermAgreement();
        Launch.call("setTermAgreement");
        assertEquals("Y", remote.getTermAgreement());
        // Sets a fixed signature so the key hash sent to the backend is the same on every run and
        // can be compared literally.
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("0a0b0c")};
        remote.updateKakaoHashKey(activity.getKeyHash());
        assertEquals("vpnYdptyYiS4BCNEtACuL131aA4=", Launch.call("updateKakaoHashKey").getString("hashkey"));
        assertTrue(remote.hasAccessToken());
        // While the backend is stopped, the product list request must return null; finally
        // restarts the backend for the tests that follow.
        Backend.stop();
        try {
            assertNull(remote.getIAPProductList());
        } finally {
            Backend.start();
        }
    }
}
