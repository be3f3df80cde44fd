/*
 * Converts JSON objects to and from ApiAlternatePrice, all four of whose fields accept null.
 * fromJson walks the object once, matches each name against options and records every field it saw
 * as a cleared bit in mask. It then calls either the normal constructor or a cached reflective
 * constructor that fills in defaults for the fields left out. toJson writes the same four names in
 * a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi [com.squareup.moshi.JsonAdapter] for [ApiAlternatePrice].
 */
class ApiAlternatePriceJsonAdapter(moshi: Moshi) : JsonAdapter<ApiAlternatePrice>() {

    /**
     * Order matters: selectName returns the index into this list, and the when branches in
     * fromJson rely on label=0, price=1, image_url=2 and description=3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("label", "price", "image_url", "description")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "label")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "price")

    /**
     * Filled lazily the first time an object with missing fields is read. Two threads may both
     * look it up, but each stores an equal constructor, so the race only costs a repeat lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ApiAlternatePrice>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiAlternatePrice)"

    override fun fromJson(reader: JsonReader): ApiAlternatePrice {
        reader.beginObject()
        var label: String? = null
        var price: Long? = null
        var image_url: String? = null
        var description: String? = null
        // Starts with all bits set, and each field seen clears its bit. Example: with only label
        // and price present, the mask is -1 & ~1 & ~2 = -4, which leaves bits 0x4 and 0x8 set, so
        // image_url and description take their declared defaults.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    label = nullableStringAdapter.fromJson(reader); mask = mask and 0x1.inv()
                }
                1 -> {
                    price = nullableLongAdapter.fromJson(reader); mask = mask and 0x2.inv()
                }
                2 -> {
                    image_url = nullableStringAdapter.fromJson(reader); mask = mask and 0x4.inv()
                }
                3 -> {
                    description = nullableStringAdapter.fromJson(reader); mask = mask and 0x8.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask == 0xf.inv()) {
            // All four fields were present — no defaults to apply.
            @Suppress("UNCHECKED_CAST")
            return ApiAlternatePrice(
                label = label,
                price = price,
                image_url = image_url,
                description = description,
            )
        } else {
            val local = constructorRef
                ?: (ApiAlternatePrice::class.java.getDeclaredConstructor(
                    String::class.java, Long::class.javaObjectType, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it })
            return local.newInstance(label, price, image_url, description, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApiAlternatePrice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("label"); nullableStringAdapter.toJson(writer, value_.label)
        writer.name("price"); nullableLongAdapter.toJson(writer, value_.price)
        writer.name("image_url"); nullableStringAdapter.toJson(writer, value_.image_url)
        writer.name("description"); nullableStringAdapter.toJson(writer, value_.description)
        writer.endObject()
    }
}
