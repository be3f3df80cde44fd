/*
 * Converts SavedItemBody values to and from JSON objects with Moshi. fromJson reads product_id,
 * list_type and option_key in any order, skips unknown names, and throws if either of the first
 * two is missing or null. Only option_key is tracked in the mask. When it was read, the
 * constructor is called directly; otherwise a cached reflective constructor supplies its default.
 * toJson always writes all three keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedItemBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SavedItemBody>() {
    /**
     * Index order drives the when branches (0 product_id, 1 list_type, 2 option_key), which is why
     * option_key's mask bit is bit 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("product_id", "list_type",
        "option_key")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "product_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "list_type")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "option_key")

    @Volatile
    private var constructorRef: Constructor<SavedItemBody>? = null

    /**
     * Capacity 35 is the exact length: 21 characters for "GeneratedJsonAdapter(", 13 for
     * "SavedItemBody" and 1 for ')'.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("SavedItemBody").append(')') }

    override fun fromJson(reader: JsonReader): SavedItemBody? {
        // Required values start null so that an absent key can be detected after endObject and
        // reported with missingProperty.
        var product_id: Long? = null
        var list_type: String? = null
        var option_key: String? = null
        // Only option_key has a default, so only its bit 2 (value 4) is tracked. Reading it leaves
        // -1 and ~4, which is -5.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // Required fields clear no mask bit: a JSON null throws unexpectedNull here, while
                // an absent key is caught after the loop.
                0 -> product_id = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("product_id",
                    "product_id", reader)
                1 -> list_type = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("list_type",
                    "list_type", reader)
                2 -> {
                    // An explicit JSON null is kept as null but still clears the bit, so
                    // {"option_key": null} takes the direct constructor path.
                    option_key = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and (4.inv())
                }
            }
        }
        reader.endObject()
        if (mask == -5) {
            // All parameters with defaults are non-null, we can call the constructor
            return SavedItemBody(
                product_id = product_id ?: throw Util.missingProperty("product_id", "product_id",
                    reader),
                list_type = list_type ?: throw Util.missingProperty("list_type", "list_type",
                    reader),
                option_key = option_key
            )
        }
        // There are default parameters, use the reflective constructor
        val localConstructor: Constructor<SavedItemBody> = this.constructorRef ?:
        SavedItemBody::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // Stores the synthetic constructor (three property types, the int mask, the marker
                // type) after its first lookup, so later bodies without option_key reuse it.
                this.constructorRef = it
            }
        // This path is reached only when option_key is absent. Bit 2 stays set, so the constructor
        // uses its default.
        return localConstructor.newInstance(
            product_id ?: throw Util.missingProperty("product_id", "product_id", reader),
            list_type ?: throw Util.missingProperty("list_type", "list_type", reader),
            option_key,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: SavedItemBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("product_id")
        this.longAdapter.toJson(writer, value_.product_id)
        writer.name("list_type")
        this.stringAdapter.toJson(writer, value_.list_type)
        // A null option_key goes through the nullable adapter, so no unexpected-null check applies
        // on write.
        writer.name("option_key")
        this.nullableStringAdapter.toJson(writer, value_.option_key)
        writer.endObject()
    }
}
