/*
 * Parses a purchasable product kind, either a subscription or an in-app purchase, from a string.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

import java.util.Locale

enum class PurchasableProductType {
    SUBSCRIPTION,
    INAPPPURCHASE;

    companion object {
        fun fromString(pt: String): PurchasableProductType? {
            // Upper-casing with the root locale makes the match case-insensitive, so
            // "inAppPurchase" gives INAPPPURCHASE, and unknown input gives null.
            return when(pt.toUpperCase(Locale.ROOT)) {
                "SUBSCRIPTION" ->
                    SUBSCRIPTION

                "INAPPPURCHASE" ->
                    INAPPPURCHASE

                else ->
                    null
            }
        }
    }
}
