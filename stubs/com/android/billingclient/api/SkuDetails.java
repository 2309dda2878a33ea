// Stand-in for Play Billing 1.x (billing service, see BillingClient): the store's details of one product.
// As in 1.x, the introductory price fields are strings and empty when the product has none.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;
    private final String introductoryPrice;
    private final String introductoryPriceAmountMicros;
    private final String introductoryPricePeriod;
    private final String introductoryPriceCycles;

    /**
     * The library builds SkuDetails from the store's JSON string; this stub takes each field
     * separately and keeps no JSON.
     */
    SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode,
               String subscriptionPeriod, String freeTrialPeriod, String introductoryPrice,
               String introductoryPriceAmountMicros, String introductoryPricePeriod, String introductoryPriceCycles) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        this.introductoryPrice = introductoryPrice;
        this.introductoryPriceAmountMicros = introductoryPriceAmountMicros;
        this.introductoryPricePeriod = introductoryPricePeriod;
        this.introductoryPriceCycles = introductoryPriceCycles;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Package-private here, while the library's getType is public.
     */
    String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    public String getIntroductoryPriceAmountMicros() {
        return introductoryPriceAmountMicros;
    }

    public String getIntroductoryPricePeriod() {
        return introductoryPricePeriod;
    }

    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    public String toString() {
        // The library's text shows the raw JSON; this one shows only sku, type and price.
        return "SkuDetails: " + sku + " (" + type + ") " + price;
    }
}
