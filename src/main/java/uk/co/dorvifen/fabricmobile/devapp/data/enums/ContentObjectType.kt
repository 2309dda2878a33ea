/*
 * Parses a content object kind (issue, section or article) from its exact upper-case name.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class ContentObjectType {
    ISSUE,
    SECTION,
    ARTICLE;

    companion object {
        fun fromString(af: String): ContentObjectType? {
            // Matching is case-sensitive, so "article" or any unknown string returns null.
            return when(af) {
                "ISSUE" ->
                    ISSUE

                "SECTION" ->
                    SECTION

                "ARTICLE" ->
                    ARTICLE

                else ->
                    null
            }
        }
    }
}
