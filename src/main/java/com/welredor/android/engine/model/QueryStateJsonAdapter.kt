/*
 * Reads and writes QueryState as a JSON object with seven fields, all required and none nullable.
 * Reading matches each key against a fixed options table and decodes its value with one of four
 * delegate adapters. It checks nulls twice: an explicit JSON null fails at once, and an absent
 * field fails after the object closes. Writing always emits all seven fields in the same order.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi adapter for [QueryState].
 */
class QueryStateJsonAdapter(moshi: Moshi) : JsonAdapter<QueryState>() {

  /**
   * selectName returns a key's position in this list, so the order here must match the 0 to 6
   * branches in fromJson; for example, "checksum" is index 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "name",
      "tags",
      "checksum",
      "state",
      "result",
      "activations"
  )

  /**
   * One string adapter is shared by id, name and checksum.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "id")

  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
      Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "tags")

  /**
   * Both state and result decode through this untyped-value adapter, so JSON numbers come back as
   * Double and nested objects as maps.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(
      Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "state")

  private val mapOfStringListOfStringAdapter: JsonAdapter<Map<String, List<String>>> = moshi.adapter(
      Types.newParameterizedType(Map::class.java, String::class.java,
          Types.newParameterizedType(List::class.java, String::class.java)
      ), emptySet(), "activations")

  override fun toString(): String = "GeneratedJsonAdapter(QueryState)"

  /**
   * Each local starts as null, which also marks a key as not yet seen. If a key appears twice, the
   * later value replaces the earlier one.
   */
  override fun fromJson(reader: JsonReader): QueryState {
    var id: String? = null
    var name: String? = null
    var tags: List<String>? = null
    var checksum: String? = null
    var state: Map<String, Any>? = null
    var result: Map<String, Any>? = null
    var activations: Map<String, List<String>>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader)
          // This catches an explicit null such as "id": null. A key that is missing entirely is
          // caught only after endObject below.
          if (id == null) {
            throw JsonDataException(
                "Non-null value 'id' was null at ${reader.path}")
          }
        }
        1 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw JsonDataException(
                "Non-null value 'name' was null at ${reader.path}")
          }
        }
        2 -> {
          tags = listOfStringAdapter.fromJson(reader)
          if (tags == null) {
            throw JsonDataException(
                "Non-null value 'tags' was null at ${reader.path}")
          }
        }
        3 -> {
          checksum = stringAdapter.fromJson(reader)
          if (checksum == null) {
            throw JsonDataException(
                "Non-null value 'checksum' was null at ${reader.path}")
          }
        }
        4 -> {
          state = mapOfStringAnyAdapter.fromJson(reader)
          if (state == null) {
            throw JsonDataException(
                "Non-null value 'state' was null at ${reader.path}")
          }
        }
        5 -> {
          result = mapOfStringAnyAdapter.fromJson(reader)
          if (result == null) {
            throw JsonDataException(
                "Non-null value 'result' was null at ${reader.path}")
          }
        }
        6 -> {
          activations = mapOfStringListOfStringAdapter.fromJson(reader)
          if (activations == null) {
            throw JsonDataException(
                "Non-null value 'activations' was null at ${reader.path}")
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The name and its value must both be skipped so the reader is left at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // Any key that never appeared is still null here. The first missing one in this order is
    // reported, so {"id":"a"} fails on name.
    if (id == null) {
      throw JsonDataException("Required property 'id' missing at ${reader.path}")
    }
    if (name == null) {
      throw JsonDataException("Required property 'name' missing at ${reader.path}")
    }
    if (tags == null) {
      throw JsonDataException("Required property 'tags' missing at ${reader.path}")
    }
    if (checksum == null) {
      throw JsonDataException("Required property 'checksum' missing at ${reader.path}")
    }
    if (state == null) {
      throw JsonDataException("Required property 'state' missing at ${reader.path}")
    }
    if (result == null) {
      throw JsonDataException("Required property 'result' missing at ${reader.path}")
    }
    if (activations == null) {
      throw JsonDataException("Required property 'activations' missing at ${reader.path}")
    }

    return QueryState(
        id = id,
        name = name,
        tags = tags,
        checksum = checksum,
        state = state,
        result = result,
        activations = activations
    )
  }

  override fun toJson(writer: JsonWriter, value: QueryState?) {
    // A null QueryState is rejected rather than written as JSON null; nullSafe() is the way to
    // allow one.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields are written in the same order as the options table.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("tags")
    listOfStringAdapter.toJson(writer, value.tags)
    writer.name("checksum")
    stringAdapter.toJson(writer, value.checksum)
    writer.name("state")
    mapOfStringAnyAdapter.toJson(writer, value.state)
    writer.name("result")
    mapOfStringAnyAdapter.toJson(writer, value.result)
    writer.name("activations")
    mapOfStringListOfStringAdapter.toJson(writer, value.activations)
    writer.endObject()
  }
}
