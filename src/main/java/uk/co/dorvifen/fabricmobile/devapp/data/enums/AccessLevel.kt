package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class AccessLevel {
    FREE,
    EVERYBODY,
    SUBSCRIBERS_ONLY,
    OWNERS,
    NON_SUBSCRIBERS_ONLY;

    companion object {
        fun fromString(af: String): AccessLevel? {
            // Matching is exact and case-sensitive. Subscribers-only comes as "SUBSCRIBERSONLY"
            // and is stored as "SUBSCRIBERS_ONLY", and "FREECONTENT" also maps to FREE. Unknown
            // input returns null.
            return when(af) {
                "FREE" ->
                    FREE

                "EVERYBODY" ->
                    EVERYBODY

                "SUBSCRIBERSONLY", "SUBSCRIBERS_ONLY" ->
                    SUBSCRIBERS_ONLY

                // FREECONTENT is treated the same as FREE
                "FREECONTENT" ->
                    FREE

                "OWNERS" ->
                    OWNERS

                "NON_SUBSCRIBERS_ONLY" ->
                    NON_SUBSCRIBERS_ONLY

                else ->
                    null
            }
        }
    }
}
