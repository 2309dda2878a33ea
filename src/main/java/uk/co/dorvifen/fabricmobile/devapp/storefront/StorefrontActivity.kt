package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent

fun Intent.getStringExtraOrNull(key: String): String? {
    return if (hasExtra(key)) getStringExtra(key) else null
}
