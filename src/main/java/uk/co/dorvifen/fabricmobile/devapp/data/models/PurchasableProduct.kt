/*
 * Describes a product that can be bought, identified by a SKU and a type, with optional display
 * text. Price, subscription and introductory-offer details are mutable nullable properties that
 * are filled in after construction.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType

data class PurchasableProduct(
    val productSku: String,
    val productType: PurchasableProductType,
    val marketingAlias: String? = null,
    var productFriendlyName: String? = null,
    var promotionalText: String? = null
) {
    /**
     * String keys, one for each of the product's properties, including the price and introductory
     * fields declared in the class body.
     */
    companion object {
        const val FIELD_SKU = "sku"
        const val FIELD_TYPE = "type"
        const val FIELD_PRICE_TAG = "priceTag"
        const val FIELD_CURRENCY_CODE = "currencyCode"
        const val FIELD_PRICE_MICROS = "priceMicros"
        const val FIELD_FRIENDLY = "friendly"
        const val FIELD_ALIAS = "alias"
        const val FIELD_PROMO = "promo"
        const val FIELD_SUBS_PERIOD = "subsPeriod"
        const val FIELD_FREE_TRIAL_PERIOD = "freeTrialPeriod"
        const val FIELD_INTRODUCTORY_TAG = "introductoryTag"
        const val FIELD_INTRODUCTORY_MICROS = "introductoryMicros"
        const val FIELD_INTRODUCTORY_CYCLES = "introductoryCycles"
        const val FIELD_INTRODUCTORY_PERIOD = "introductoryPeriod"
    }

    /**
     * These properties sit outside the primary constructor, so the data class's equals, hashCode,
     * toString and copy ignore them. Two products with the same SKU, type and text compare equal
     * even when their prices differ, and copy() leaves these properties null.
     */
    var priceTag: String? = null
    var currencyCode: String? = null
    var priceMicros: Long? = null
    var subsPeriodString: String? = null
    var freeTrialPeriod: String? = null
    var introductoryPriceTag: String? = null
    var introductoryPriceMicros: Long? = null
    var introductoryPricePeriod: String? = null
    var introductoryPriceCycles: Int? = null
}
