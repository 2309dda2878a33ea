/*
 * Declares saving a subscription and finding subscriptions: all of them, one by SKU, or one by
 * order number.
 */
package com.alrefen.imcreader.data;

import java.util.List;

public interface SubscriptionDao {
    void saveSubscriptionToDB(Subscription subscription);
    List<Subscription> getAllSubscriptions();
    Subscription getSubscriptionWithSKU(String sku);
    Subscription getSubscriptionWithOrderNumber(int order);
}
