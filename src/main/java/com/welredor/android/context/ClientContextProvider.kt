package com.welredor.android.context

import android.net.Uri

/**
 * The page the app shows: its url, title and referrer, as set by the app.
 */
internal interface ClientContextProvider {
    fun domain(): String?

    fun url(): String?

    fun referrer(): String?

    fun title(): String?

    fun setReferrer(referrer: Uri?)

    fun setTitle(title: String?)

    fun setUrl(url: Uri?)
}
