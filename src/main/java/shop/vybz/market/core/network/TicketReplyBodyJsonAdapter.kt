/*
 * Maps TicketReplyBody to and from a one-field JSON object. Reading skips every name other than
 * body. Body must be present and non-null, and the two failures raise different errors: a null
 * value throws while it is being read, and a missing name throws only after endObject.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TicketReplyBodyJsonAdapter(moshi: Moshi) : JsonAdapter<TicketReplyBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("body")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "body")

  override fun toString(): String = buildString(37) { append("GeneratedJsonAdapter(").append("TicketReplyBody").append(')') }

  override fun fromJson(reader: JsonReader): TicketReplyBody {
    var body: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
            reader)
      }
    }
    reader.endObject()
    // Throwing here rather than defaulting keeps body non-null, as the class requires, when the
    // input object is empty.
    return TicketReplyBody(
        body = body ?: throw Util.missingProperty("body", "body", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TicketReplyBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.endObject()
  }
}
