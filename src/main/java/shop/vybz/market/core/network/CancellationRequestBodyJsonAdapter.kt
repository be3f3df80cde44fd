/*
 * Converts CancellationRequestBody to and from a JSON object whose only read and written key is
 * "reason", a string. Unknown keys are skipped while reading, and the body is built only after the
 * object closes.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CancellationRequestBodyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CancellationRequestBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("reason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "reason")

  override fun toString(): String = "GeneratedJsonAdapter(CancellationRequestBody)"

  override fun fromJson(reader: JsonReader): CancellationRequestBody {
    var reason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for reason throws here instead of being stored.
        0 -> reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason", "reason",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With no default to fill in, a missing reason fails with missingProperty, so {} is rejected.
    return CancellationRequestBody(
        reason = reason ?: throw Util.missingProperty("reason", "reason", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CancellationRequestBody?) {
    // Null is refused; callers wanting null output must wrap the adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("reason")
    stringAdapter.toJson(writer, value.reason)
    writer.endObject()
  }
}
