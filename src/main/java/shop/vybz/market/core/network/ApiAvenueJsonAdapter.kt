/*
 * Converts JSON objects to and from ApiAvenue and rejects an explicit null for any of its three
 * non-null fields. fromJson reads names through options and clears one bit in mask for each field
 * seen. Afterwards it calls the direct constructor when all three fields arrived, or the cached
 * reflective defaults constructor otherwise. toJson writes id, name and vendor_count in that
 * order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi [com.squareup.moshi.JsonAdapter] for [ApiAvenue].
 */
class ApiAvenueJsonAdapter(moshi: Moshi) : JsonAdapter<ApiAvenue>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "vendor_count")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "vendor_count")

    @Volatile
    private var constructorRef: Constructor<ApiAvenue>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiAvenue)"

    override fun fromJson(reader: JsonReader): ApiAvenue {
        // Starts at 0 rather than null because, when vendor_count is absent, this value is still
        // passed to newInstance for a primitive int parameter, which cannot take null. The bit
        // that stays set in mask makes the constructor ignore the value.
        var vendor_count: Int? = 0
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws through Util.unexpectedNull, with the field name and
                    // reader path, instead of reaching the non-null property. A duplicate key
                    // simply overwrites the earlier value.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    vendor_count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vendor_count", "vendor_count", reader)
                    mask = mask and 0x4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // ~0x7 means bits 0x1, 0x2 and 0x4 are all cleared, so every field appeared. For example,
        // a missing name leaves mask = ~0x5 and sends control to the reflective branch.
        if (mask == 0x7.inv()) {
            // All params are non-null after the null-check above.
            @Suppress("UNCHECKED_CAST")
            return ApiAvenue(
                id = id as String,
                name = name as String,
                vendor_count = vendor_count as Int,
            )
        } else {
            val local = constructorRef
                ?: (ApiAvenue::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it })
            return local.newInstance(id, name, vendor_count, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApiAvenue?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id"); stringAdapter.toJson(writer, value_.id)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("vendor_count"); intAdapter.toJson(writer, value_.vendor_count)
        writer.endObject()
    }
}
