/*
 * A base class for storefront tab fragments that rebuilds a StorefrontTab in onCreate from three
 * string arguments stored under the companion keys. Subclasses may override refreshContent, which
 * does nothing here.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.os.Bundle

import androidx.fragment.app.Fragment

import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab

open class StorefrontFragment : Fragment() {

    companion object {
        //Bundle Keys
        const val BUNDLE_FRAGMENT_STOREFRONT_TAB_TITLE = "storefrontTabTitle"
        const val BUNDLE_FRAGMENT_STOREFRONT_TAB_TYPE = "storefrontTabType"
        const val BUNDLE_FRAGMENT_STOREFRONT_TAB_URL = "storefrontTabUrl"
    }

    /**
     * Assigned only when the title, a type that parses and the url are all present; reading it
     * otherwise throws UninitializedPropertyAccessException.
     */
    lateinit var storefrontTab: StorefrontTab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            val title: String? = getString(BUNDLE_FRAGMENT_STOREFRONT_TAB_TITLE)
            // A missing type string is passed to fromString as "", and a null result leaves the
            // tab unset.
            val type: StorefrontTabDisplayType? =
                StorefrontTabDisplayType.fromString(getString(BUNDLE_FRAGMENT_STOREFRONT_TAB_TYPE) ?: "")
            val url: String? = getString(BUNDLE_FRAGMENT_STOREFRONT_TAB_URL)
            if (title != null && type != null && url != null) {
                storefrontTab = StorefrontTab(title, type, url)
            }
        }
    }

    /**
     * An empty default, so callers can call it on any tab whether or not a subclass overrides it.
     */
    open fun refreshContent(){

    }

}
