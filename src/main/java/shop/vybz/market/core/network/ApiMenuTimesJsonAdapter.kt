/*
 * Converts JSON objects with "start" and "end" string keys to and from ApiMenuTimes through Moshi.
 * fromJson reads keys by their index in options and records which ones appeared in a bitmask. It
 * then builds the result with the plain constructor, or with a cached reflective constructor that
 * fills in defaults for absent keys. toJson writes both names on every call.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ReplaceRuleWithFix")
class ApiMenuTimesJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiMenuTimes>() {
    private val options: JsonReader.Options = JsonReader.Options.of("start", "end")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "start")

    @Volatile
    private var constructorRef: Constructor<ApiMenuTimes>? = null

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("ApiMenuTimes").append(')')
        }

    override fun fromJson(reader: JsonReader): ApiMenuTimes {
        var start: String? = null
        var end: String? = null
        // Every bit starts set; clearing bit 0 or bit 1 marks "start" or "end" as read, so an
        // absent key keeps its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    start = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    end = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values so the loop can move on
                    // to the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc means both low bits are cleared, so both keys were seen; with only "start"
        // present, mask0 is -2 and the reflective path runs.
        if (mask0 == 0xfffffffc.toInt()) {
            return ApiMenuTimes(
                start = start,
                end = end
            )
        } else {
            // The constructor is looked up once and cached in the volatile field; if two threads
            // race, the lookup just repeats.
            val localConstructor = this.constructorRef ?:
                ApiMenuTimes::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which parameters to replace with defaults, and the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                start,
                end,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApiMenuTimes?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("start")
        nullableStringAdapter.toJson(writer, value_.start)
        writer.name("end")
        nullableStringAdapter.toJson(writer, value_.end)
        writer.endObject()
    }
}
