/*
 * Converts VendorIdBody to and from a JSON object with one numeric field, vendor_id. Other names
 * in the input are skipped along with their values, and the id passes through a primitive long
 * adapter in both directions.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VendorIdBodyJsonAdapter(moshi: Moshi) : JsonAdapter<VendorIdBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("vendor_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "vendor_id")

  override fun toString(): String = buildString(34) { append("GeneratedJsonAdapter(").append("VendorIdBody").append(')') }

  override fun fromJson(reader: JsonReader): VendorIdBody {
    // Null until vendor_id is read; the boxed type lets the final check tell an absent field from
    // any real value, zero included.
    var vendor_id: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> vendor_id = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("vendor_id", "vendor_id", reader)
      }
    }
    reader.endObject()
    return VendorIdBody(
        vendor_id = vendor_id ?: throw Util.missingProperty("vendor_id", "vendor_id", reader)
    )
  }

  /**
   * Writes only vendor_id; a null argument throws rather than writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: VendorIdBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("vendor_id")
    longAdapter.toJson(writer, value_.vendor_id)
    writer.endObject()
  }
}
