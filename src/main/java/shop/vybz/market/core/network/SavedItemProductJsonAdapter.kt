/*
 * Converts between a JSON object and SavedItemProduct. Fields may arrive in any key order, and a
 * five-bit mask tracks which keys appeared. The default-arguments constructor fills in any that
 * are missing. Serializing writes all five keys in declaration order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedItemProductJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedItemProduct>() {
  /**
   * The index of each name here is what selectName returns, so this order must match the when
   * branches and the mask bits 1 to 0x10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "price",
      "image_url", "status")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "image_url")

  @Volatile
  private var constructorRef: Constructor<SavedItemProduct>? = null

  override fun toString(): String = "GeneratedJsonAdapter(SavedItemProduct)"

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): SavedItemProduct {
    reader.beginObject()
    var id: Long = 0L
    var name: String? = null
    var price: Long = 0L
    var image_url: String? = null
    var status: String? = null
    // Each cleared bit marks a field that was present in the JSON
    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          // Clearing bit 1 records that id was seen; a repeated key overwrites the value and
          // leaves the bit cleared.
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          // A present but null id, name or price throws; the declared defaults apply only when the
          // key is absent.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          price = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price", reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          image_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown keys are skipped with their values.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -32 means all five low bits are cleared. For {"id":7,"name":"Mug"}, mask0 ends as -4,
    // leaving bits 4, 8 and 0x10 set.
    if (mask0 == -32) {
      return SavedItemProduct(
          id = id,
          name = name as String,
          price = price,
          image_url = image_url,
          status = status
      )
    }
    // Some fields were missing: use the synthetic defaults constructor
    val localConstructor: Constructor<SavedItemProduct> = this.constructorRef
        ?: SavedItemProduct::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
            String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Those set bits make the constructor use the defaults, giving price 0 and a null image_url
    // and status; the last argument is the marker slot and is null here.
    return localConstructor.newInstance(id, name, price, image_url, status, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: SavedItemProduct?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("price")
    longAdapter.toJson(writer, value_.price)
    writer.name("image_url")
    // Nulls are written through the writer's null handling, so serializeNulls decides whether the
    // key appears.
    nullableStringAdapter.toJson(writer, value_.image_url)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}
