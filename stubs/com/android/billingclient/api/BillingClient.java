// Stand-in for Google Play Billing 1.x (the billing service cannot be had here). It connects at once and
// describes the products of its own small list below. It answers unpaid: it holds no purchase, and a
// purchase flow ends without one (the user cancels). Only test code gives it a purchase (givePurchase, kept
// like the store account's purchases in the app's preferences), to test what the app does with one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "BillingClient";
    private static final String PURCHASES_PREFS = "billing-stand-in-purchases";

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store's products: single issues, bundles (by their SKU suffix) and subscriptions, in GBP. */
    private static final SkuDetails[] PRODUCTS = {
        inApp("com.dorvifen.bbchistorymag.issue1002", "£4.99", 4990000),
        inApp("com.dorvifen.bbchistorymag.issue1003", "£4.99", 4990000),
        inApp("com.dorvifen.bbchistorymag.issue1004", "£5.99", 5990000),
        inApp("com.dorvifen.bbchistorymag.issue1005", "£6.99", 6990000),
        inApp("com.dorvifen.bbchistorymag.allbackissues", "£29.99", 29990000),
        inApp("com.dorvifen.bbchistorymag.allspecials", "£19.99", 19990000),
        inApp("com.dorvifen.bbchistorymag.prev12months", "£24.99", 24990000),
        new SkuDetails("com.dorvifen.bbchistorymag.monthly", SkuType.SUBS, "£3.99", 3990000, "GBP",
            "P1M", "", "", "", "", ""),
        new SkuDetails("com.dorvifen.bbchistorymag.voda.annual", SkuType.SUBS, "£29.99", 29990000, "GBP",
            "P1Y", "", "", "", "", ""),
        new SkuDetails("com.dorvifen.bbchistorymag.annual", SkuType.SUBS, "£39.99", 39990000, "GBP",
            "P1Y", "P2W", "£29.99", "29990000", "P1Y", "1"),
    };

    private static SkuDetails inApp(String sku, String price, long micros) {
        return new SkuDetails(sku, SkuType.INAPP, price, micros, "GBP", "", "", "", "", "", "");
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * Real Play Billing binds to the Play Store service and may report a failure; this stub marks
     * itself connected at once and always posts OK.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    /**
     * The real client opens the Play purchase screen; this stub only logs the SKU and type, then
     * posts ITEM_UNAVAILABLE, ITEM_ALREADY_OWNED or USER_CANCELED with a null purchase list.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        Log.i(TAG, "Purchase flow for " + params.getSku() + " (" + params.getSkuType() + ")");
        SkuDetails product = findProduct(params.getSku(), params.getSkuType());
        int result;
        if (product == null) {
            result = BillingResponse.ITEM_UNAVAILABLE;
        } else if (SkuType.INAPP.equals(product.getType()) && purchases().contains(product.getSku())) {
            result = BillingResponse.ITEM_ALREADY_OWNED;
        } else {
            result = BillingResponse.USER_CANCELED;
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result, null));
        return BillingResponse.OK;
    }

    /**
     * The real client reads Play's cached purchases; here they come from the preferences that
     * givePurchase writes, and a stored purchase whose SKU is not in PRODUCTS under that type is
     * left out.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchasesOfType(skuType));
    }

    /**
     * Real history comes from the Play servers; here it is the same stored list that
     * queryPurchases gives.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        int code = connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        List<Purchase> history = connected ? purchasesOfType(skuType) : null;
        mainHandler.post(() -> historyListener.onPurchaseHistoryResponse(code, history));
    }

    /**
     * Details come from the fixed PRODUCTS table instead of the store.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        int code = connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        List<SkuDetails> details = null;
        if (connected) {
            details = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                SkuDetails product = findProduct(sku, params.getSkuType());
                if (product != null) {
                    details.add(product);
                }
            }
        }
        List<SkuDetails> answer = details;
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(code, answer));
    }

    private static SkuDetails findProduct(String sku, String skuType) {
        for (SkuDetails product : PRODUCTS) {
            if (product.getSku().equals(sku) && product.getType().equals(skuType)) {
                return product;
            }
        }
        return null;
    }

    private SharedPreferences purchases() {
        return context.getSharedPreferences(PURCHASES_PREFS, Context.MODE_PRIVATE);
    }

    private List<Purchase> purchasesOfType(String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Object json : purchases().getAll().values()) {
            try {
                Purchase purchase = new Purchase((String) json);
                if (findProduct(purchase.getSku(), skuType) != null) {
                    result.add(purchase);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable purchase " + json, e);
            }
        }
        return result;
    }

    /** For tests only: the store account has bought this product at this time (ms). */
    static void givePurchase(Context context, String sku, long purchaseTimeMillis) throws JSONException {
        JSONObject json = new JSONObject()
            .put("orderId", "GPA." + UUID.randomUUID())
            .put("packageName", context.getPackageName())
            .put("productId", sku)
            .put("purchaseTime", purchaseTimeMillis)
            .put("purchaseState", 0)
            .put("purchaseToken", UUID.randomUUID().toString());
        context.getApplicationContext().getSharedPreferences(PURCHASES_PREFS, Context.MODE_PRIVATE)
            .edit().putString(sku, json.toString()).commit();
    }
}
