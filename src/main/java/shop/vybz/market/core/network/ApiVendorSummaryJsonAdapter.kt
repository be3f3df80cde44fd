/*
 * Converts vendor list rows between JSON and ApiVendorSummary with the same mask scheme as the
 * profile adapter, over seven fields and with an Int adapter for product_count. fromJson clears
 * one mask bit per key seen. It builds directly when all seven keys were present, and otherwise
 * calls a cached, reflectively found defaults constructor so that absent keys take the data class
 * defaults. toJson writes all seven properties in table order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi Codegen output for [ApiVendorSummary].
 */
class ApiVendorSummaryJsonAdapter(moshi: Moshi) : JsonAdapter<ApiVendorSummary>() {

    /**
     * Index k here is when branch k and mask bit k; "product_count" at index 6 is bit 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "business_name", "banner_image_url", "avenue", "lane",
        "vendor_type", "product_count",
    )

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "business_name")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "banner_image_url")
    /**
     * Used only for product_count; the other fields reuse the long, string and nullable string
     * adapters.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "product_count")

    // Cached synthetic defaults constructor, looked up on first use.
    @Volatile
    private var constructorRef: Constructor<ApiVendorSummary>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiVendorSummary)"

    /**
     * The starting values mirror the data class defaults (0, "", null, "shop", 0), but absent
     * fields are still filled by the class itself through the defaults constructor.
     */
    override fun fromJson(reader: JsonReader): ApiVendorSummary {
        var id: Long = 0L
        var businessName: String = ""
        var bannerImageUrl: String? = null
        var avenue: String? = null
        var lane: String? = null
        var vendorType: String = "shop"
        var productCount: Int = 0
        // The seven fields clear bits 0 to 6, leaving 0xFFFFFF80, which is -0x80.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped without touching the mask, and a repeated key overwrites
            // the earlier value.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    id = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    businessName = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("business_name", "business_name", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    bannerImageUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    avenue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    lane = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    vendorType = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("vendor_type", "vendor_type", reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    // A JSON null for product_count fails the parse instead of falling back to 0.
                    productCount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("product_count", "product_count", reader)
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
                else -> Unit
            }
        }
        reader.endObject()
        // Example: {"id":5,"business_name":"A"} clears bits 0 and 1, so mask0 is -4. Bits 2 to 6
        // stay set, and the defaults constructor yields a null banner, avenue and lane,
        // vendor_type "shop" and product_count 0.
        return if (mask0 == -0x80) {
            ApiVendorSummary(
                id = id,
                business_name = businessName,
                banner_image_url = bannerImageUrl,
                avenue = avenue,
                lane = lane,
                vendor_type = vendorType,
                product_count = productCount,
            )
        } else {
            // The parameter list is the seven property types, the Int mask and
            // DefaultConstructorMarker; it is found once and then reused from constructorRef.
            val localConstructor: Constructor<ApiVendorSummary> = this.constructorRef
                ?: ApiVendorSummary::class.java
                    .getDeclaredConstructor(
                        Long::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    )
                    .also { this.constructorRef = it }
            // Passes mask0 and a null marker after the properties; each set bit makes the class
            // apply its own default for that parameter.
            localConstructor
                .newInstance(
                    id, businessName, bannerImageUrl, avenue, lane,
                    vendorType, productCount, mask0, null,
                )
        }
    }

    /**
     * A null value throws; wrap the adapter with nullSafe() to emit JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: ApiVendorSummary?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All seven properties are written in table order. Null nullable strings are subject to
        // the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("business_name"); stringAdapter.toJson(writer, value_.business_name)
        writer.name("banner_image_url")
        nullableStringAdapter.toJson(writer, value_.banner_image_url)
        writer.name("avenue"); nullableStringAdapter.toJson(writer, value_.avenue)
        writer.name("lane"); nullableStringAdapter.toJson(writer, value_.lane)
        writer.name("vendor_type"); stringAdapter.toJson(writer, value_.vendor_type)
        writer.name("product_count"); intAdapter.toJson(writer, value_.product_count)
        writer.endObject()
    }
}
