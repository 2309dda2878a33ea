/*
 * Parses an article content type: only the exact, case-sensitive string "HTML" matches, and
 * anything else gives null.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class ArticleContentType {
    HTML;

    companion object {
        fun fromString(af: String): ArticleContentType? {
            return when(af) {
                "HTML" ->
                    HTML

                else ->
                    null
            }
        }
    }
}
