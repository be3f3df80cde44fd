/*
 * Converts ApiReview objects to and from JSON objects with Moshi. Reading walks the object's keys,
 * matches each against a fixed name table and decodes the value with a per-type delegate adapter
 * taken from the Moshi instance. A bit mask records which of the nine properties were present.
 * When every property was seen, the data class constructor is called directly. Otherwise the
 * Kotlin defaults constructor is looked up by reflection, cached and given the mask, so absent
 * properties take their declared defaults. Writing emits all nine names in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/** Moshi JSON adapter for [ApiReview]. */
internal class ApiReviewJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ApiReview>() {
    /**
     * selectName returns the index of a name in this table, so the when branches 0 to 8 below must
     * follow this exact order; reordering the names alone would store values in the wrong
     * properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "product_id",
        "customer_id", "rating", "title", "content", "customer_name", "created_at",
        "updated_at")

    /**
     * Shared by id and product_id; the branches using it treat a null result as an error rather
     * than storing it.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "id")

    /**
     * Uses the boxed Long so a JSON null for customer_id decodes to null instead of failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "customer_id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "rating")

    /**
     * One delegate serves all five nullable string properties, not only title.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "title")

    @Volatile
    private var constructorRef: Constructor<ApiReview>? = null

    /**
     * Capacity 31 equals the length of the text built below: 21 + 9 + 1 characters.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("ApiReview").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiReview {
        var `id`: Long = 0
        var `product_id`: Long = 0
        var `customer_id`: Long? = null
        var `rating`: Int = 0
        var `title`: String? = null
        var `content`: String? = null
        var `customer_name`: String? = null
        var `created_at`: String? = null
        var `updated_at`: String? = null
        // All 32 bits start set, and reading options index n clears bit n, so a set bit among the
        // low nine marks an absent property.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are consumed as a name and value pair and otherwise ignored, so
                    // extra fields in the JSON don't fail parsing.
                    reader.skipValue()
                }
                0 -> {
                    // id
                    `id` = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                    // A repeated key overwrites the earlier value; its bit is already clear, so
                    // the mask is unchanged.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // product_id
                    `product_id` = longAdapter.fromJson(reader) ?: throw
                            // A null from the delegate raises an error naming the property and the
                            // reader's path instead of falling back to the default 0.
                            Util.unexpectedNull("product_id", "product_id", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // customer_id
                    `customer_id` = nullableLongAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so customer_id keeps the null it
                    // read rather than a constructor default.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // rating
                    `rating` = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rating",
                        "rating", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // title
                    `title` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    // content
                    `content` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    // customer_name
                    `customer_name` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    // created_at
                    `created_at` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    // updated_at
                    `updated_at` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // Only an object containing all nine keys reaches this value: bits 0 to 8 cleared gives
        // 0xfffffe00, with the upper 23 bits untouched.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ApiReview(
                `id` = `id`,
                `product_id` = `product_id`,
                `customer_id` = `customer_id`,
                `rating` = `rating`,
                `title` = `title`,
                `content` = `content`,
                `customer_name` = `customer_name`,
                `created_at` = `created_at`,
                `updated_at` = `updated_at`
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ApiReview> = this.constructorRef ?:
            ApiReview::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType, Long::class.javaObjectType,
                Int::class.javaPrimitiveType, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Concurrent first calls may each look the constructor up and store it; the
                    // last write is kept and the others are discarded.
                    this.constructorRef = it
                }
            // The trailing arguments are the mask and the marker slot, passed as null. For
            // example, JSON with only id and rating clears bits 0 and 3, giving mask0 =
            // 0xfffffff6, so the other seven properties take their declared defaults.
            return localConstructor.newInstance(`id`, `product_id`, `customer_id`, `rating`, `title`,
                `content`, `customer_name`, `created_at`, `updated_at`, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: ApiReview?) {
        if (value == null) {
            // A null review is refused outright; callers that may pass null need a nullSafe
            // wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, including ones equal to their defaults, in the same order as
        // the options table.
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.`id`)
        writer.name("product_id")
        longAdapter.toJson(writer, value.`product_id`)
        writer.name("customer_id")
        // Null properties go to the writer's nullValue, so the writer's serializeNulls setting
        // decides whether their names appear.
        nullableLongAdapter.toJson(writer, value.`customer_id`)
        writer.name("rating")
        intAdapter.toJson(writer, value.`rating`)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.`title`)
        writer.name("content")
        nullableStringAdapter.toJson(writer, value.`content`)
        writer.name("customer_name")
        nullableStringAdapter.toJson(writer, value.`customer_name`)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value.`created_at`)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value.`updated_at`)
        writer.endObject()
    }
}
