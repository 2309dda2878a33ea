/*
 * Records one purchase of a PurchasableProduct: when it happened, which seller handled it, and an
 * optional token and ifsId. The companion turns a seller name back into a Seller value.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.util.Locale

data class PurchasedProduct(
    val purchasableProduct: PurchasableProduct,
    var purchaseTimestamp: Long,
    var seller: Seller,
    var purchaseToken: String? = null,
    var ifsId: String? = null
) {
    companion object {
        const val FIELD_PRODUCT_SKU = "sku"
        const val FIELD_PURCHASE_TIMESTAMP = "purchaseTimestamp"
        const val FIELD_SELLER = "seller"
        const val FIELD_TOKEN = "token"
        const val FIELD_IFS_ID = "ifsId"

        /**
         * Lowercases the input with the default locale before matching, so "Google_Play" gives
         * GOOGLE_PLAY. Any unmatched string returns null instead of throwing.
         */
        fun getSellerFromString(input: String) = when (input.lowercase(Locale.getDefault())) {
            "google_play" -> Seller.GOOGLE_PLAY
            "flex" -> Seller.FLEX
            "dsb" -> Seller.DSB
            "voucher" -> Seller.VOUCHER
            else -> null
        }
    }

    enum class Seller {
        GOOGLE_PLAY,
        FLEX,
        DSB,
        VOUCHER
    }
}
