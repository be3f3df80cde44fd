/*
 * Converts CartSyncLine to and from a JSON object keyed product_id, quantity, variant_id, portion
 * and price_option. fromJson reads the object in one pass and stores each known value in a local.
 * For each optional key it sees, it clears a bit in missingMask. Required keys throw when they are
 * absent or null. After the object closes, the mask decides between the plain constructor and a
 * cached reflective call to the Kotlin defaults constructor. toJson writes all five keys in a
 * fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated-style JSON adapter for [CartSyncLine].
 */
class CartSyncLineJsonAdapter(moshi: Moshi) : JsonAdapter<CartSyncLine>() {

    @Volatile
    private var constructorRef: Constructor<CartSyncLine>? = null

    /**
     * The order here fixes the indices selectName returns, and the when branches in fromJson
     * depend on those indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "product_id",
        "quantity",
        "variant_id",
        "portion",
        "price_option",
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "product_id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "quantity")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "variant_id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "portion")

    override fun fromJson(reader: JsonReader): CartSyncLine {
        var productId: Long? = null
        var quantity: Int? = null
        var variantId: Long? = null
        var portion: String? = null
        var priceOption: String? = null
        // Starts with every bit set, which means every parameter uses its default. Bits 4, 8 and
        // 16 stand for variant_id, portion and price_option, the third to fifth constructor
        // parameters.
        var missingMask = 0xFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    productId = longAdapter.fromJson(reader)
                    // An explicit JSON null for a required key fails here, before the rest of the
                    // object is read.
                    if (productId == null) throw Util.unexpectedNull("product_id", "product_id", reader)
                }
                1 -> {
                    quantity = intAdapter.fromJson(reader)
                    if (quantity == null) throw Util.unexpectedNull("quantity", "quantity", reader)
                }
                2 -> {
                    variantId = nullableLongAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit null is
                    // passed through instead of falling back to the default.
                    missingMask = missingMask and 0x00000004.inv()
                }
                3 -> {
                    portion = nullableStringAdapter.fromJson(reader)
                    missingMask = missingMask and 0x00000008.inv()
                }
                4 -> {
                    priceOption = nullableStringAdapter.fromJson(reader)
                    missingMask = missingMask and 0x00000010.inv()
                }
                -1 -> {
                    // selectName does not consume an unmatched name, so both the name and its
                    // value are skipped, and extra keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All optional fields were present, so the primary constructor can be used directly.
        if (missingMask == -29) {
            return CartSyncLine(
                product_id = productId ?: throw Util.missingProperty("product_id", "product_id", reader),
                quantity = quantity ?: throw Util.missingProperty("quantity", "quantity", reader),
                variant_id = variantId,
                portion = portion,
                price_option = priceOption,
            )
        }
        // For example, with only portion present the mask is -1 and not 8 = -9. Bits 4 and 16 stay
        // set, so the defaults constructor supplies variant_id and price_option.
        val localConstructor: Constructor<CartSyncLine> = this.constructorRef
            ?: CartSyncLine::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Long::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // The trailing null fills the DefaultConstructorMarker slot. A missing product_id or
        // quantity throws missingProperty on this path as well.
        return localConstructor.newInstance(
            productId ?: throw Util.missingProperty("product_id", "product_id", reader),
            quantity ?: throw Util.missingProperty("quantity", "quantity", reader),
            variantId,
            portion,
            priceOption,
            missingMask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: CartSyncLine?) {
        // Null is rejected, so callers that need null output must wrap this adapter with
        // nullSafe().
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("product_id")
        longAdapter.toJson(writer, value_.product_id)
        writer.name("quantity")
        intAdapter.toJson(writer, value_.quantity)
        writer.name("variant_id")
        // Null optional values still go through the nullable adapters. Whether the key then
        // appears depends on the writer's serializeNulls setting.
        nullableLongAdapter.toJson(writer, value_.variant_id)
        writer.name("portion")
        nullableStringAdapter.toJson(writer, value_.portion)
        writer.name("price_option")
        nullableStringAdapter.toJson(writer, value_.price_option)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CartSyncLine)"
}
