/*
 * Reads and writes a LookalikeModel as a JSON object with "id", "data_preference" and "weights"
 * fields. Moshi supplies the adapters for strings and for the string-to-double map once, at
 * construction. fromJson collects fields in any order and builds the model only after the object
 * closes. toJson writes the fields back under the same JSON names.
 */
package com.welredor.android.lookalike.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class LookalikeModelJsonAdapter(moshi: Moshi) : JsonAdapter<LookalikeModel>() {
  /**
   * The order of names sets the selectName results 0, 1 and 2, and the branches in fromJson depend
   * on those numbers.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("id", "data_preference", "weights")

  /**
   * This one String adapter reads and writes both id and data_preference.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(String::class.java, emptySet(), "id")

  /**
   * javaObjectType requests boxed Double, because a Map type argument cannot be the primitive
   * double.
   */
  private val mapOfStringDoubleAdapter: JsonAdapter<Map<String, Double>> =
      moshi.adapter<Map<String, Double>>(
          Types.newParameterizedType(Map::class.java, String::class.java, Double::class.javaObjectType),
          emptySet(), "weights")

  public override fun fromJson(reader: JsonReader): LookalikeModel {
    var id: String? = null
    var dataPreference: String? = null
    var weights: Map<String, Double>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A field set to JSON null throws at once. A missing field is caught only after the loop.
        0 -> id = stringAdapter.fromJson(reader)
                ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        1 -> dataPreference = stringAdapter.fromJson(reader)
                ?: throw JsonDataException("Non-null value 'dataPreference' was null at ${reader.path}")
        2 -> weights = mapOfStringDoubleAdapter.fromJson(reader)
                ?: throw JsonDataException("Non-null value 'weights' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three fields are required. The checks run in order id, dataPreference, weights, so if id
    // and weights are both missing, only id is reported.
    return LookalikeModel(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        dataPreference = dataPreference ?: throw JsonDataException("Required property 'dataPreference' missing at ${reader.path}"),
        weights = weights ?: throw JsonDataException("Required property 'weights' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: LookalikeModel?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    // Uses the JSON name rather than the Kotlin property name, so the output parses back through
    // fromJson.
    writer.name("data_preference")
    stringAdapter.toJson(writer, value.dataPreference)
    writer.name("weights")
    mapOfStringDoubleAdapter.toJson(writer, value.weights)
    writer.endObject()
  }

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("LookalikeModel").append(')') }
}
