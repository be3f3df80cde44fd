/*
 * Reads and writes the response that carries the two saved-item lists. Each list, and so each
 * SavedItem inside it, goes through a single List<SavedItem> adapter obtained from Moshi. A
 * two-bit mask tracks which of the two keys appeared. When either key is absent, the
 * default-arguments constructor supplies an empty list for it.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedListsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedListsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("wishlist", "save_for_later")

  /**
   * Both keys share this adapter because they have the same type.
   */
  private val listOfSavedItemAdapter: JsonAdapter<List<SavedItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SavedItem::class.java), emptySet(),
      "wishlist")

  @Volatile
  private var constructorRef: Constructor<SavedListsResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(SavedListsResponse)"

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): SavedListsResponse {
    reader.beginObject()
    var wishlist: List<SavedItem>? = null
    var save_for_later: List<SavedItem>? = null
    // Each cleared bit marks a field that was present in the JSON
    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for either list throws instead of becoming empty; only an absent key gets
          // the empty default.
          wishlist = listOfSavedItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("wishlist", "wishlist", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          save_for_later = listOfSavedItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("save_for_later", "save_for_later", reader)
          mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown keys are skipped with their values, so extra API fields do not fail decoding.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -4 means both bits are cleared. If only save_for_later is sent, mask0 is -3, bit 1 stays set
    // and wishlist defaults to an empty list.
    if (mask0 == -4) {
      return SavedListsResponse(
          wishlist = wishlist as List<SavedItem>,
          save_for_later = save_for_later as List<SavedItem>
      )
    }
    // Some fields were missing: use the synthetic defaults constructor
    val localConstructor: Constructor<SavedListsResponse> = this.constructorRef
        ?: SavedListsResponse::class.java.getDeclaredConstructor(List::class.java, List::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(wishlist, save_for_later, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: SavedListsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("wishlist")
    listOfSavedItemAdapter.toJson(writer, value_.wishlist)
    writer.name("save_for_later")
    listOfSavedItemAdapter.toJson(writer, value_.save_for_later)
    writer.endObject()
  }
}
