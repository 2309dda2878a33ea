package com.welredor.android.common

/**
 * Key-value store of the SDK's state for one project.
 */
interface Repository {
    /**
     * The SDK version that wrote the stored data.
     */
    fun version(): Int

    fun getString(key: String): String?

    fun putString(key: String, value: String?)

    fun clear()
}
