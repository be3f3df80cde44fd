/*
 * Converts between JSON objects and ApiLane values using the keys id, name and vendor_count.
 * fromJson reads the object once and records in a bit mask which keys it saw. It then builds the
 * value with the plain constructor, or with a reflected constructor that fills in defaults when a
 * key was missing. toJson writes all three keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiLaneJsonAdapter(moshi: Moshi) : JsonAdapter<ApiLane>() {
    /**
     * The key order sets the indexes that fromJson's when matches: 0 is id, 1 is name and 2 is
     * vendor_count.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "vendor_count")

    /**
     * One String adapter reads and writes both id and name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
        emptySet(), "vendor_count")

    @Volatile
    private var constructorRef: Constructor<ApiLane>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("ApiLane").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiLane {
        var id: String? = null
        var name: String? = null
        var vendor_count: Int = 0

        // Starts with every bit set; reading key n clears bit n, so any bit still set after the
        // loop marks a missing key whose default is needed.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // An explicit JSON null is rejected with an error naming the key instead of
                    // falling back to a default.
                    vendor_count = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("vendor_count", "vendor_count", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xfffffff8 only when bits 0 to 2 are all cleared, that is, when every
        // key was present.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, we can use the Kotlin constructor.
            return ApiLane(
                id = id as String,
                name = name as String,
                vendor_count = vendor_count
            )
        }
        // Some parameters with defaults are absent, so use the synthetic constructor that
        // takes the presence mask and a DefaultConstructorMarker as its last parameters.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<ApiLane> = this.constructorRef ?:
                ApiLane::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // Example: an object with id and name but no vendor_count leaves bit 2 set, so the mask is
        // 0xfffffffb; the constructor then ignores the placeholder 0 and applies vendor_count's
        // default.
        return localConstructor.newInstance(
            id,
            name,
            vendor_count,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiLane?) {
        // A null value throws, and a non-null one always gets all three keys, even when they hold
        // default values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)

        writer.name("name")
        stringAdapter.toJson(writer, value_.name)

        writer.name("vendor_count")
        intAdapter.toJson(writer, value_.vendor_count)

        writer.endObject()
    }
}
