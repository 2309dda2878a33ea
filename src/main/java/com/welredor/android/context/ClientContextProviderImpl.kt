/*
 * Keeps the app's page context (url, referrer and title) as strings in the Repository. Setters
 * store the text form of their values, and getters read it back unchanged.
 */
package com.welredor.android.context

import android.net.Uri
import com.welredor.android.common.Repository
import com.welredor.android.common.UserAgentProvider

/**
 * Keeps the page context in the repository, so it survives a restart of the app.
 */
internal class ClientContextProviderImpl(
    private val repository: Repository,
    private val userAgentProvider: UserAgentProvider,
    private val uriParser: (String) -> Uri?
) : ClientContextProvider {

    override fun domain(): String? = url()?.let { uriParser(it)?.host }

    override fun url(): String? = repository.getString(KEY_URL)

    override fun referrer(): String? = repository.getString(KEY_REFERRER)

    override fun title(): String? = repository.getString(KEY_TITLE)

    /**
     * A null value is passed to putString, which for SharedPreferences removes the key, so
     * referrer() then returns null.
     */
    override fun setReferrer(referrer: Uri?) = repository.putString(KEY_REFERRER, referrer?.toString())

    override fun setTitle(title: String?) = repository.putString(KEY_TITLE, title)

    override fun setUrl(url: Uri?) = repository.putString(KEY_URL, url?.toString())

    companion object {
        private const val KEY_URL = "context.url"
        private const val KEY_REFERRER = "context.referrer"
        private const val KEY_TITLE = "context.title"
    }
}
