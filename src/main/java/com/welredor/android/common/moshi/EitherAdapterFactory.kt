/*
 * Gives Moshi a JSON form for arrow's Either: an object with exactly one key naming the side, so
 * Either.right(5) becomes {"right":5}. create() resolves adapters for both type arguments. The
 * returned adapter reads or writes the chosen side through the matching one, and nullSafe() maps
 * JSON null to null and back.
 */
package com.welredor.android.common.moshi

import arrow.core.Either
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * arrow.core.Either<L, R> as {"left": value} or {"right": value}.
 */
internal object EitherAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returning null lets Moshi try the next factory; a raw Either without type arguments is
        // declined too.
        if (!Either::class.java.isAssignableFrom(Types.getRawType(type)) || type !is ParameterizedType) return null
        val left = moshi.adapter<Any?>(type.actualTypeArguments[0])
        val right = moshi.adapter<Any?>(type.actualTypeArguments[1])
        return object : JsonAdapter<Either<Any?, Any?>>() {
            override fun fromJson(reader: JsonReader): Either<Any?, Any?> {
                reader.beginObject()
                // Only the first name is read and decides the side.
                val value = when (val name = reader.nextName()) {
                    "left" -> Either.left(left.fromJson(reader))
                    "right" -> Either.right(right.fromJson(reader))
                    else -> throw JsonDataException("Unexpected '$name' in Either at ${reader.path}")
                }
                // An object with a second key, such as {"left":1,"right":2}, fails here, because
                // endObject() finds another name where it expects the end.
                reader.endObject()
                return value
            }

            override fun toJson(writer: JsonWriter, value: Either<Any?, Any?>?) {
                writer.beginObject()
                value?.fold({ writer.name("left"); left.toJson(writer, it) }, { writer.name("right"); right.toJson(writer, it) })
                writer.endObject()
            }
        }.nullSafe()
    }
}
