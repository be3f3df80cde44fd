/*
 * Converts VendorIdsBody to and from a JSON object whose only recognised key is "vendor_ids",
 * handing the array of longs to a Moshi list adapter built once in the constructor. Reading skips
 * any other key with its value and requires vendor_ids to be present and non-null; writing rejects
 * a null body.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class VendorIdsBodyJsonAdapter(moshi: Moshi) : JsonAdapter<VendorIdsBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("vendor_ids")

  private val listOfLongAdapter: JsonAdapter<List<Long>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
      emptySet(), "vendor_ids")

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("VendorIdsBody").append(')') }

  public override fun fromJson(reader: JsonReader): VendorIdsBody {
    var vendorIds: List<Long>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails here rather than counting as absent, and if the key repeats, the last
        // value wins.
        0 -> vendorIds = listOfLongAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "vendor_ids", "vendor_ids", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // vendorIds is still null here only when the key never appeared.
    return VendorIdsBody(
        vendor_ids = vendorIds ?: throw Util.missingProperty("vendor_ids", "vendor_ids", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: VendorIdsBody?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("vendor_ids")
    listOfLongAdapter.toJson(writer, value_.vendor_ids)
    writer.endObject()
  }
}
