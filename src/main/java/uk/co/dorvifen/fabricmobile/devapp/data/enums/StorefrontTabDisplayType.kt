package uk.co.dorvifen.fabricmobile.devapp.data.enums

import java.util.Locale

enum class StorefrontTabDisplayType {
    ARTICLEGRID,
    COVERGRID,
    SUBSCRIBE,
    MORE;

    companion object {
        fun fromString(pt: String): StorefrontTabDisplayType? {
            // Upper-casing uses the root locale, so tab names match whatever the device locale is.
            return when(pt.toUpperCase(Locale.ROOT)) {
                "ARTICLEGRID" ->
                    ARTICLEGRID

                "COVERGRID" ->
                    COVERGRID

                "SUBSCRIBE" ->
                    SUBSCRIBE

                "MORE" ->
                    MORE

                else ->
                    null
            }
        }
    }
}
