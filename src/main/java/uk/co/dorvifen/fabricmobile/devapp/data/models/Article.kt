/*
 * Holds one article: its id, its content format and the address of its content.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.ArticleContentType

data class Article(
    val id: String,
    val articleContentType: ArticleContentType,
    val contentUrl: String
) {
    /**
     * The format key is "articleFormat", which differs from the property name articleContentType.
     */
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_ARTICLE_FORMAT = "articleFormat"
        const val FIELD_CONTENT_URL = "contentUrl"
    }
}
