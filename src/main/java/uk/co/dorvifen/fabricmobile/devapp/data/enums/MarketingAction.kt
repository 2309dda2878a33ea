/*
 * Pairs each marketing action with a short camel-case string, held in action.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class MarketingAction(val action: String) {
    BUY("buy"),
    GOTO_SUBSCRIBE_PAGE("subscribePage"),
    GOTO_URL("url"),
    NO_ACTION("noAction");

    companion object {
        /**
         * Parsing matches the constant names, not the action strings, so "GOTO_URL" gives GOTO_URL
         * while "url" gives null.
         */
        fun fromString(pt: String): MarketingAction? {
            return when(pt) {
                "GOTO_URL" ->
                    GOTO_URL

                "GOTO_SUBSCRIBE_PAGE" ->
                    GOTO_SUBSCRIBE_PAGE

                "BUY" ->
                    BUY

                "NO_ACTION" ->
                    NO_ACTION

                else ->
                    null
            }
        }
    }
}
