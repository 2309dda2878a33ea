package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class VisibilityLevel {
    EVERYBODY,
    SUBSCRIBERS_ONLY,
    NON_SUBSCRIBERS_ONLY;

    companion object {
        fun fromString(af: String): VisibilityLevel? {
            // These are the same spellings as AccessLevel: "SUBSCRIBERSONLY" or the stored
            // "SUBSCRIBERS_ONLY", "NON_SUBSCRIBERS_ONLY" with underscores. Matching is
            // case-sensitive, and unknown input gives null.
            return when(af) {
                "EVERYBODY" ->
                    EVERYBODY

                "SUBSCRIBERSONLY", "SUBSCRIBERS_ONLY" ->
                    SUBSCRIBERS_ONLY

                "NON_SUBSCRIBERS_ONLY" ->
                    NON_SUBSCRIBERS_ONLY

                else ->
                    null
            }
        }
    }
}
