/*
 * Converts a CartState to and from a JSON object with a single "items" field, and hands the list
 * itself to a Moshi adapter for List<CartLine>. When reading, it skips unknown fields and accepts
 * a missing "items". When writing, it rejects a null cart.
 */
package shop.vybz.market.core.cart

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CartStateJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CartState>() {
    private val options: JsonReader.Options = JsonReader.Options.of("items")

    private val listOfCartLineAdapter: JsonAdapter<List<CartLine>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CartLine::class.java), emptySet(), "items")

    override fun fromJson(reader: JsonReader): CartState {
        var items: List<CartLine>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for "items", which is its index in options, and -1 for any
            // other name.
            when (reader.selectName(options)) {
                // An explicit JSON null for "items" throws here. A key that is absent instead
                // falls back to an empty list below.
                0 -> items = listOfCartLineAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "items" appears more than once, the last value read wins.
        return CartState(
            items = items ?: emptyList(),
        )
    }

    override fun toJson(writer: JsonWriter, value_: CartState?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("items")
        listOfCartLineAdapter.toJson(writer, value_.items)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CartState)"
}
