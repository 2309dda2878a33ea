package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class PurchasableProductType {
    SUBSCRIPTION,
    INAPPPURCHASE;

    companion object {
        fun fromString(pt: String): PurchasableProductType? {
            // Input is upper-cased first, so "subscription" and "InAppPurchase" both match.
            // Anything else returns null.
            return when(pt.toUpperCase()) {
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
