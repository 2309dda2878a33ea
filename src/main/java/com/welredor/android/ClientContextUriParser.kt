/*
 * Parses a string into a Uri, returning null instead of throwing when parsing fails.
 */
package com.welredor.android

import android.net.Uri

internal object ClientContextUriParser : (String) -> Uri? {

    override fun invoke(value: String): Uri? = try {
        Uri.parse(value)
    } catch (e: Exception) {
        null
    }
}
