/*
 * Gives Moshi a JSON form for Kotlin's Pair. Adapters for both type arguments are resolved in
 * create(), and the returned adapter reads or writes them in order: Pair("u1", 42L) becomes
 * ["u1",42]. nullSafe() maps JSON null to null.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * kotlin.Pair<A, B> as a two-element JSON array [first, second].
 */
internal object PairAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (Types.getRawType(type) != Pair::class.java || type !is ParameterizedType) return null
        val first = moshi.adapter<Any?>(type.actualTypeArguments[0])
        val second = moshi.adapter<Any?>(type.actualTypeArguments[1])
        return object : JsonAdapter<Pair<Any?, Any?>>() {
            override fun fromJson(reader: JsonReader): Pair<Any?, Any?> {
                reader.beginArray()
                // The first element is read before the second, matching the array order. An array
                // with a third element fails at endArray(), and a shorter one fails while reading
                // the second element.
                val pair = first.fromJson(reader) to second.fromJson(reader)
                reader.endArray()
                return pair
            }

            override fun toJson(writer: JsonWriter, value: Pair<Any?, Any?>?) {
                writer.beginArray()
                first.toJson(writer, value?.first)
                second.toJson(writer, value?.second)
                writer.endArray()
            }
        }.nullSafe()
    }
}
