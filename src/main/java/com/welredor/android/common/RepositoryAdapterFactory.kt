/*
 * Builds RepositoryAdapter objects that turn values of a given reflected type into JSON text
 * through Moshi. The text is kept in the Repository under the caller's key.
 */
package com.welredor.android.common

import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

internal class RepositoryAdapterFactory(
    private val repository: Repository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    fun <T> adapter(type: Type): RepositoryAdapter<T> = object : RepositoryAdapter<T> {
        // The Moshi adapter is looked up once, when adapter() builds the object, so a type Moshi
        // cannot handle fails there and not on the first read.
        private val jsonAdapter: JsonAdapter<T> = moshi.adapter(type)

        /**
         * A value that no longer parses is reported and read as absent.
         */
        override fun get(key: String): T? = getRaw(key)?.let { raw ->
            try {
                jsonAdapter.fromJson(raw)
            } catch (e: Exception) {
                errorReporter.report("Unable to read '$key' from the repository", e)
                // A parse failure gives the same null as a missing key, so callers cannot tell the
                // two apart.
                null
            }
        }

        override fun store(key: String, value: T) = repository.putString(key, jsonAdapter.toJson(value))

        override fun getRaw(key: String): String? = repository.getString(key)
    }
}
