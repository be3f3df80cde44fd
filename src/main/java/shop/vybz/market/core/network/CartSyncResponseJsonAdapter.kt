/*
 * Decodes and encodes CartSyncResponse as an object with a single count key and skips any other
 * keys. fromJson records in missingMask whether count was seen. If it was, the constructor is
 * called directly; otherwise the Kotlin defaults constructor is called by reflection and cached in
 * constructorRef.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CartSyncResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CartSyncResponse>() {

    @Volatile
    private var constructorRef: Constructor<CartSyncResponse>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("count")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "count")

    override fun fromJson(reader: JsonReader): CartSyncResponse {
        // Seeded with 0 instead of null only to fill the constructor slot. When count is absent,
        // bit 0 stays set and the declared default is used.
        var count: Int? = 0
        var missingMask = 0xFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    count = intAdapter.fromJson(reader)
                    // A JSON null for count is rejected rather than replaced by the default.
                    if (count == null) throw Util.unexpectedNull("count", "count", reader)
                    missingMask = missingMask and 0x00000001.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"count": 3} clears bit 0, giving -2, so the direct constructor runs. An
        // empty object leaves -1 and takes the reflective path.
        return if (missingMask == -2) {
            CartSyncResponse(count!!)
        } else {
            val localConstructor: Constructor<CartSyncResponse> = this.constructorRef
                ?: CartSyncResponse::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            localConstructor.newInstance(count, missingMask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CartSyncResponse?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CartSyncResponse)"
}
