/*
 * Reads and writes ApiFavoriteVendor as a JSON object with six keys. fromJson matches keys by
 * position in options and reads values with the long, string or nullable string adapter. It clears
 * one bit of mask0 for each key it reads and skips unknown keys. id, business_name and vendor_type
 * may be absent but not null, and an explicit null throws. When all six keys are present the
 * primary constructor is called; otherwise the cached reflective defaults constructor receives the
 * mask, and toJson writes the six keys back in order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "NAME_SHADOWING")
class ApiFavoriteVendorJsonAdapter(moshi: Moshi) : JsonAdapter<ApiFavoriteVendor>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "business_name", "banner_image_url", "avenue", "lane",
            "vendor_type")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "business_name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(), "banner_image_url")

    @Volatile
    private var constructorRef: Constructor<ApiFavoriteVendor>? = null

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("ApiFavoriteVendor").append(')')
        }

    override fun fromJson(reader: JsonReader): ApiFavoriteVendor {
        // id starts at 0L rather than null because the reflective constructor takes a primitive
        // long, so a missing id must still pass a non-null value there. Its set mask bit then
        // makes the constructor use its own default.
        var id: Long? = 0L
        var business_name: String? = null
        var banner_image_url: String? = null
        var avenue: String? = null
        var lane: String? = null
        var vendor_type: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A present but null id, business_name or vendor_type fails here with a
                    // JsonDataException naming the field and the reader path, rather than falling
                    // back to its default.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    business_name = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("business_name", "business_name", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    banner_image_url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    avenue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    lane = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    vendor_type = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("vendor_type", "vendor_type", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 clears only the low six bits, so this branch means every key was read. Each
        // non-null field was checked as it was read, so the casts cannot fail.
        if (mask0 == 0xffffffc0.toInt()) {
            return ApiFavoriteVendor(
                id = id as Long,
                business_name = business_name as String,
                banner_image_url = banner_image_url,
                avenue = avenue,
                lane = lane,
                vendor_type = vendor_type as String,
            )
        }
        // For example, {"id":7,"business_name":"X"} leaves mask0 at 0xfffffffc. Bits 2 to 5 stay
        // set, so this constructor fills banner_image_url, avenue and lane with null and
        // vendor_type with "shop". The lookup runs once and is cached in constructorRef.
        val localConstructor: Constructor<ApiFavoriteVendor> = this.constructorRef ?:
            ApiFavoriteVendor::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            id,
            business_name,
            banner_image_url,
            avenue,
            lane,
            vendor_type,
            mask0,
            null,
        )
    }

    /**
     * The three non-null fields are always written. The three nullable ones go through
     * nullableStringAdapter, so whether a null appears in the output depends on the writer's null
     * setting.
     */
    override fun toJson(writer: JsonWriter, value_: ApiFavoriteVendor?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("business_name")
        stringAdapter.toJson(writer, value_.business_name)
        writer.name("banner_image_url")
        nullableStringAdapter.toJson(writer, value_.banner_image_url)
        writer.name("avenue")
        nullableStringAdapter.toJson(writer, value_.avenue)
        writer.name("lane")
        nullableStringAdapter.toJson(writer, value_.lane)
        writer.name("vendor_type")
        stringAdapter.toJson(writer, value_.vendor_type)
        writer.endObject()
    }
}
