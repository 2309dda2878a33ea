package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.net.URL

/**
 * Model for a "more from us" app banner
 */
data class MoreFromUsApp(
        val appId: String,
        val friendlyName: String,
        // The app store link
        val storeLink: String,
        // Banner title
        val title: String,
        // Banner description
        val description: String,
        // Banner image
        val coverImageUrl: URL,
        // Whether the app is installed
        val installed: Boolean
)
