package uk.co.dorvifen.fabricmobile.devapp.data.enums

import java.util.Locale

enum class StorefrontTabDisplayType {
    ARTICLEGRID,
    COVERGRID,
    SUBSCRIBE,
    MORE;

    companion object {
        fun fromString(pt: String): StorefrontTabDisplayType? {
            // Upper-casing uses the device locale. Under a Turkish locale "more" becomes "MORE"
            // with a dotted capital I, fails to match, and returns null.
            return when(pt.toUpperCase(Locale.getDefault())) {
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
