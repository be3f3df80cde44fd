/*
 * Decodes a JSON object into a SavedItem and encodes one back, using a delegate adapter per
 * property type taken from the Moshi instance at construction. fromJson reads the keys in any
 * order into local variables and records in a bit mask which of the six keys it saw. When all six
 * were present it calls the primary constructor. Otherwise it calls the Kotlin default-arguments
 * constructor and passes the mask, so absent fields take their defaults. toJson writes all six
 * keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated-style [JsonAdapter] for [SavedItem]. Fields missing from the JSON fall back
 * to the defaults declared on [SavedItem].
 */
class SavedItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedItem>() {
  /**
   * selectName returns an index into this list, so this order must match the when branches 0 to 5
   * and the mask bits 1 to 0x20.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "product_id", "list_type",
      "option_key", "created_at", "product")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "list_type")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "option_key")

  private val nullableSavedItemProductAdapter: JsonAdapter<SavedItemProduct?> =
      moshi.adapter(SavedItemProduct::class.java, emptySet(), "product")

  /**
   * The constructor is looked up by reflection on first need and then cached; concurrent first
   * calls may each look it up, and each stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<SavedItem>? = null

  override fun toString(): String = "GeneratedJsonAdapter(SavedItem)"

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): SavedItem {
    reader.beginObject()
    var id: Long = 0L
    var product_id: Long = 0L
    var list_type: String? = null
    var option_key: String? = null
    var created_at: String? = null
    var product: SavedItemProduct? = null
    // Each cleared bit marks a field that was present in the JSON
    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for id, product_id or list_type throws instead of falling back to a
          // default; only an absent key uses the default.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          product_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("product_id", "product_id", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          list_type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("list_type", "list_type", reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          option_key = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          created_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          product = nullableSavedItemProductAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        -1 -> {
          // selectName gives -1 for keys not in options, so the name and its value are skipped and
          // extra fields do not fail decoding.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -64 is -1 with the low six bits cleared, so every key appeared. list_type is then non-null,
    // because a null throws above. If only option_key and product were absent, mask0 ends as -24,
    // with bits 8 and 0x20 still set.
    if (mask0 == -64) {
      return SavedItem(
          id = id,
          product_id = product_id,
          list_type = list_type as String,
          option_key = option_key,
          created_at = created_at,
          product = product
      )
    }
    // Some fields were missing: use the synthetic defaults constructor
    val localConstructor: Constructor<SavedItem> = this.constructorRef
        ?: SavedItem::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
            SavedItemProduct::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // A set bit tells the constructor to ignore the passed value and use the default, so with -24
    // option_key and product get their defaults; the trailing null fills the marker parameter.
    return localConstructor.newInstance(id, product_id, list_type, option_key, created_at, product,
        mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: SavedItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("product_id")
    longAdapter.toJson(writer, value_.product_id)
    writer.name("list_type")
    stringAdapter.toJson(writer, value_.list_type)
    writer.name("option_key")
    // A null value goes through the writer's null handling, so whether the key is emitted depends
    // on its serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.option_key)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.created_at)
    writer.name("product")
    nullableSavedItemProductAdapter.toJson(writer, value_.product)
    writer.endObject()
  }
}
