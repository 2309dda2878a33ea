package com.welredor.android.common

/**
 * Stores values of one type in the repository as JSON.
 */
internal interface RepositoryAdapter<T> {
    fun get(key: String): T?

    fun store(key: String, value: T)

    fun getRaw(key: String): String?
}
