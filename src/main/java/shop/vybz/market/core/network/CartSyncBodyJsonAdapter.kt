/*
 * Serializes CartSyncBody as a JSON object with one required "items" array, delegating each
 * element to the CartSyncLine adapter obtained from Moshi. Reading skips unrecognized keys and
 * constructs the body directly after the object ends, since items has no default.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class CartSyncBodyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CartSyncBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val listOfCartSyncLineAdapter: JsonAdapter<List<CartSyncLine>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CartSyncLine::class.java),
      emptySet(), "items")

  override fun toString(): String = "GeneratedJsonAdapter(CartSyncBody)"

  override fun fromJson(reader: JsonReader): CartSyncBody {
    var items: List<CartSyncLine>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated "items" key overwrites the earlier list; an explicit null throws.
        0 -> items = listOfCartSyncLineAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items",
            "items", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object lacking items, such as {}, fails with missingProperty.
    return CartSyncBody(
        items = items ?: throw Util.missingProperty("items", "items", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CartSyncBody?) {
    // Null input throws; wrap with nullSafe() to emit JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    listOfCartSyncLineAdapter.toJson(writer, value.items)
    writer.endObject()
  }
}
