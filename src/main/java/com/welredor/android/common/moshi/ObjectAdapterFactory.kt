package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Untyped values (Any): whole JSON numbers are read back as Long instead of Double, so counts and
 * ids in property maps keep their form. Writing is left to Moshi's own adapter.
 */
internal object ObjectAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type != Any::class.java || annotations.isNotEmpty()) return null
        val delegate = moshi.nextAdapter<Any>(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? = when (reader.peek()) {
                JsonReader.Token.BEGIN_OBJECT -> LinkedHashMap<String, Any?>().apply {
                    reader.beginObject()
                    while (reader.hasNext()) put(reader.nextName(), fromJson(reader))
                    reader.endObject()
                }
                JsonReader.Token.BEGIN_ARRAY -> ArrayList<Any?>().apply {
                    reader.beginArray()
                    while (reader.hasNext()) add(fromJson(reader))
                    reader.endArray()
                }
                JsonReader.Token.NUMBER -> reader.nextDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
                else -> delegate.fromJson(reader)
            }

            override fun toJson(writer: JsonWriter, value: Any?) = delegate.toJson(writer, value)
        }
    }
}
