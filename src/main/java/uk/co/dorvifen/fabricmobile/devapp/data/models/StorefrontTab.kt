/*
 * Describes a storefront tab by its title, display type and URL, with a companion string key for
 * each of the three.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType

data class StorefrontTab(
    val title: String,
    val displayType: StorefrontTabDisplayType,
    val url: String
) {
    companion object {
        const val FIELD_TITLE = "title"
        const val FIELD_TYPE = "displayType"
        const val FIELD_URL = "url"
    }
}
