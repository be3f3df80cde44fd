/*
 * Reads and writes TicketBody as a JSON object of two strings through one shared string adapter.
 * Unlike the ticket adapter, both fields are required: a JSON null fails as soon as the value is
 * read, while a field absent from the object fails only after the whole object has been consumed.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TicketBodyJsonAdapter(moshi: Moshi) : JsonAdapter<TicketBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("subject",
      "body")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "subject")

  override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(").append("TicketBody").append(')') }

  override fun fromJson(reader: JsonReader): TicketBody {
    var subject: String? = null
    var body: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // Either field may arrive first; a repeated name overwrites the earlier value.
        0 -> subject = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subject",
            "subject", reader)
        1 -> body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body",
            "body", reader)
      }
    }
    reader.endObject()
    // Checked in parameter order, so when both fields are missing the error names subject.
    return TicketBody(
        subject = subject ?: throw Util.missingProperty("subject", "subject", reader),
        body = body ?: throw Util.missingProperty("body", "body", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TicketBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("subject")
    stringAdapter.toJson(writer, value_.subject)
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.endObject()
  }
}
