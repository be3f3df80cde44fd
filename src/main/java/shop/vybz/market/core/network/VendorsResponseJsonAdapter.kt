/*
 * Converts VendorsResponse to and from a JSON object with a "vendors" array, delegating the list
 * to a Moshi adapter for ApiVendorSummary. Reading records in a bit mask whether the key was seen.
 * If it was, the data class constructor is called directly. Otherwise a reflected constructor that
 * honours Kotlin defaults is used, so vendors becomes its declared empty list. A JSON null for
 * vendors throws.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VendorsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VendorsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("vendors")

  private val listOfApiVendorSummaryAdapter: JsonAdapter<List<ApiVendorSummary>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      ApiVendorSummary::class.java), emptySet(), "vendors")

  /**
   * Looked up on first use and then reused; volatile so other threads see the stored reference,
   * and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<VendorsResponse>? = null

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("VendorsResponse").append(')') }

  public override fun fromJson(reader: JsonReader): VendorsResponse {
    var vendors: List<ApiVendorSummary>? = null
    // All bits set means no argument has been supplied, and clearing bit 0 marks vendors as given,
    // so after the key is read the mask equals 0xfffffffe.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          vendors = listOfApiVendorSummaryAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "vendors", "vendors", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffe.toInt()) {
      @Suppress("UNCHECKED_CAST")
      VendorsResponse(
        vendors = vendors!!
      )
    } else {
      val localConstructor = this.constructorRef ?:
          VendorsResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          vendors, mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: VendorsResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("vendors")
    listOfApiVendorSummaryAdapter.toJson(writer, value_.vendors)
    writer.endObject()
  }
}
