/*
 * Backs the Repository with one private SharedPreferences file per project id. Strings are written
 * asynchronously with apply(), while clear() commits synchronously.
 */
package com.welredor.android.common

import android.content.Context

/**
 * Keeps the project's state in its own shared preferences file.
 */
internal class RepositoryImpl(projectId: String, context: Context) : Repository {

    private val preferences = context.getSharedPreferences("welredor_$projectId", Context.MODE_PRIVATE)

    override fun version(): Int {
        // The current SDK version is stamped only when none is stored, so a file keeps the version
        // that first wrote it. clear() removes the stamp, so the next call stamps it again.
        if (!preferences.contains(KEY_VERSION)) {
            preferences.edit().putInt(KEY_VERSION, SDK_VERSION).apply()
        }
        return preferences.getInt(KEY_VERSION, SDK_VERSION)
    }

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    override fun clear() {
        preferences.edit().clear().commit()
    }

    companion object {
        private const val KEY_VERSION = "version"
        private const val SDK_VERSION = 15
    }
}
