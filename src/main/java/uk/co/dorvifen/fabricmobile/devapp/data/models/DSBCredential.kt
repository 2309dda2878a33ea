/*
 * Pairs a username with a token and keeps their two key strings alongside.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class DSBCredential(val username: String, val token: String) {
    companion object {
        const val FIELD_USERNAME: String = "username"
        const val FIELD_TOKEN: String = "token"
    }
}
