/*
 * Converts LookalikeData to and from JSON with Moshi, as an object with one "models" field holding
 * a list of LookalikeModel. Moshi supplies the list adapter once, at construction, and it handles
 * each element.
 */
package com.welredor.android.lookalike.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class LookalikeDataJsonAdapter(moshi: Moshi) : JsonAdapter<LookalikeData>() {
  /**
   * selectName returns 0 for "models" and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("models")

  private val listOfLookalikeModelAdapter: JsonAdapter<List<LookalikeModel>> =
      moshi.adapter<List<LookalikeModel>>(
          Types.newParameterizedType(List::class.java, LookalikeModel::class.java),
          emptySet(), "models")

  public override fun fromJson(reader: JsonReader): LookalikeData {
    var models: List<LookalikeModel>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A "models" field set to null fails here. A missing field fails after the loop. If the
        // key repeats, the last value wins.
        0 -> models = listOfLookalikeModelAdapter.fromJson(reader)
                ?: throw JsonDataException("Non-null value 'models' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader on the next name, so unknown
          // fields are ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // models is still null only if the key never appeared, and then parsing fails.
    return LookalikeData(
        models = models ?: throw JsonDataException("Required property 'models' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: LookalikeData?) {
    // Null is rejected here, so callers wrap this adapter with nullSafe() to allow null values.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("models")
    listOfLookalikeModelAdapter.toJson(writer, value.models)
    writer.endObject()
  }

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("LookalikeData").append(')') }
}
