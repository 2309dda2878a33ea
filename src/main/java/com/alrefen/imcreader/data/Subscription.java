/*
 * Holds one subscription offer: its SKU, title, order, display price, price in micro-units and
 * currency code, with plain getters and setters. The constants name a fixed subscription SKU, a
 * JSON list key and the per-offer field names.
 */
package com.alrefen.imcreader.data;

public class Subscription {
    /**
     * This is a fixed SKU string, unlike subscriptionSku, which is set on each object.
     */
    public final static String SUBSCRIBE_SKU = "com.alrefen.imcreader.data.subscription";
    public static final String JSON_FIELD_NAME = "androidsubslist";
    public static final String FIELD_NAME_PRICE_CURRENCY_CODE = "price_currency_code";
    public static final String FIELD_NAME_SUB_SKU = "sku";
    public static final String FIELD_NAME_SUB_ORDER = "order";
    public static final String FIELD_NAME_SUB_PRICE = "price";
    /**
     * These are the per-offer field names. sku, order and price line up with subscriptionSku,
     * subscriptionOrder and subscriptionPrice.
     */
    public static final String FIELD_NAME_PRICE_AMOUNT_MICROS = "price_amount_micros";

    private Long subscriptionID;
    /**
     * subscriptionOrder is a primitive int that defaults to 0. SubscriptionDao can look an offer
     * up by this number.
     */
    private int subscriptionOrder;
    private String subscriptionTitle;
    private String subscriptionSku;
    private String subscriptionPrice;
    /**
     * The micro-unit amount is held as a String, so it needs parsing before arithmetic. A
     * micro-unit is a millionth of the currency unit, so 1990000 stands for 1.99.
     */
    private String priceAmountMicros;
    private String priceCurrencyCode;

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public Long getSubscriptionID() {
        return subscriptionID;
    }

    public int getSubscriptionOrder() {
        return subscriptionOrder;
    }

    public String getSubscriptionPrice() {
        return subscriptionPrice;
    }

    public String getSubscriptionSku() {
        return subscriptionSku;
    }

    public String getSubscriptionTitle() {
        return subscriptionTitle;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setSubscriptionID(Long subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public void setSubscriptionOrder(int subscriptionOrder) {
        this.subscriptionOrder = subscriptionOrder;
    }

    public void setSubscriptionPrice(String subscriptionPrice) {
        this.subscriptionPrice = subscriptionPrice;
    }

    public void setSubscriptionSku(String subscriptionSku) {
        this.subscriptionSku = subscriptionSku;
    }

    public void setSubscriptionTitle(String subscriptionTitle) {
        this.subscriptionTitle = subscriptionTitle;
    }
}
