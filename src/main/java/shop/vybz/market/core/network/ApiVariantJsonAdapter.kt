/*
 * Converts ApiVariant to and from JSON objects keyed by its six snake_case property names, using
 * one Moshi adapter per property type. fromJson reads keys in any order into local variables,
 * clears one mask bit for each key it finds and skips unknown keys. If all six keys arrived, it
 * calls the primary constructor directly. Otherwise it looks up the synthetic defaults constructor
 * by reflection, caches it in constructorRef and passes the mask, so absent properties take their
 * declared defaults. toJson writes the six names in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiVariantJsonAdapter(moshi: Moshi) : JsonAdapter<ApiVariant>() {
    /**
     * The order of these names must match the when branches below, because selectName returns the
     * matching index, or -1 for a key not listed here.
     */
    private val options = JsonReader.Options.of("id", "sku", "option_values", "option_key", "price", "stock_count")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "sku")
    private val mapOfStringStringAdapter = moshi.adapter<Map<String, String>>(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
        emptySet(),
        "option_values",
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "option_key")
    /**
     * Uses the boxed Long type so that a JSON null for price can be carried as a Kotlin null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "price")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "stock_count")

    /**
     * Holds the defaults constructor once it has been looked up, and is visible to all threads; if
     * two threads race, each does the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ApiVariant>? = null

    override fun fromJson(reader: JsonReader): ApiVariant {
        // Each bit still set marks a field that was absent and must take its default.
        var mask = -1
        var id: Long = 0
        var sku: String? = null
        var optionValues: Map<String, String>? = null
        var optionKey: String? = null
        var price: Long? = null
        var stockCount = 0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for id throws instead of falling back to the default
                    // of 0.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask = mask and 0b1.inv()
                }
                1 -> {
                    // A JSON null is accepted here and still clears the bit, so the null value is
                    // used as given.
                    sku = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0b10.inv()
                }
                2 -> {
                    optionValues = mapOfStringStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("option_values", "option_values", reader)
                    mask = mask and 0b100.inv()
                }
                3 -> {
                    optionKey = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("option_key", "option_key", reader)
                    mask = mask and 0b1000.inv()
                }
                4 -> {
                    price = nullableLongAdapter.fromJson(reader)
                    mask = mask and 0b10000.inv()
                }
                5 -> {
                    stockCount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("stock_count", "stock_count", reader)
                    mask = mask and 0b100000.inv()
                }
                -1 -> {
                    // The key is not one of the six, so both its name and its value are consumed
                    // and discarded.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with its low six bits cleared equals -64, so this branch runs only when every key was
        // present; the two !! operators then cannot fail.
        if (mask == -64) {
            return ApiVariant(id, sku, optionValues!!, optionKey!!, price, stockCount)
        } else {
            val localConstructor = constructorRef
                ?: ApiVariant::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    Map::class.java,
                    String::class.java,
                    Long::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // Each bit still set makes the constructor use that property's default. For example,
            // if only id and price arrive, mask = -1 & ~1 & ~16 = -18.
            return localConstructor.newInstance(id, sku, optionValues, optionKey, price, stockCount, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApiVariant?) {
        // A null ApiVariant is rejected; nullable output has to go through nullSafe().
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("sku")
        nullableStringAdapter.toJson(writer, value_.sku)
        writer.name("option_values")
        mapOfStringStringAdapter.toJson(writer, value_.option_values)
        writer.name("option_key")
        stringAdapter.toJson(writer, value_.option_key)
        writer.name("price")
        nullableLongAdapter.toJson(writer, value_.price)
        writer.name("stock_count")
        intAdapter.toJson(writer, value_.stock_count)
        writer.endObject()
    }

    /**
     * Gives a fixed label that names the adapted type.
     */
    override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(").append("ApiVariant").append(')') }
}
