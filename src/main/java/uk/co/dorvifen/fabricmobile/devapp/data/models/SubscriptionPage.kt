/*
 * Holds a subscription offer's optional banner URL, yearly issue count, promotional text and
 * purchasable product strings, plus string constants named after those fields.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class SubscriptionPage(
    val bannerUrl: String?,
    val issuesPublishedPerYear: Int,
    val promotionalText: String,
    val purchasableProducts: List<String>
) {
    companion object {
        const val FIELD_URL = "url"
        const val FIELD_ISSUES_PER_YEAR = "issuesPerYear"
        const val FIELD_PROMO_TEXT = "promoText"
        const val FIELD_PRODUCT = "product"
    }
}
