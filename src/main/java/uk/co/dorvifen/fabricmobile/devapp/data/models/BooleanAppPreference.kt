/*
 * Stores one named boolean flag as a key and value pair.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class BooleanAppPreference(
    val key: String,
    val value: Boolean
) {
    /**
     * The FIELD_ constants name the key and value fields, and the PREF_ constants are key strings
     * for single flags, such as whether the deferred deep link offer was shown.
     */
    companion object {
        const val FIELD_KEY = "key"
        const val FIELD_VALUE = "value"
        const val PREF_HAS_SHOWN_DEFERRED_DEEP_LINK_OFFER =
            "hasShownDeferredDeepLinkOffer"
        const val PREF_LOST_CONNECTION_USER_NOTIFIED =
            "lostConnectionButUserHasBeenNotified"
        const val PREF_NOTIFIED_ABOUT_CLEARTEXT_BUG =
            "notifiedOfCleartextBug"
        const val PREF_LAST_SUBSCRIPTION_STATUS =
            "lastSubscriptionStatus"
        /**
         * Whether the user has dismissed the instructions
         * about downloaded issues
         */
        const val PREF_DISMISSED_DOWNLOADED_ISSUES_INSTRUCTIONS =
            "hasDismissedDownloadedIssuesInstructions"
    }
}
