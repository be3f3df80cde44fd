/*
 * Reads and writes ApiErrorBody as a JSON object with five optional keys. fromJson matches keys by
 * position in options, reads each value with the string or long adapter, and clears one bit of
 * mask0 for each key it reads. Unknown keys are skipped. If every key was read, it calls the
 * primary constructor; otherwise it passes the mask to a defaults constructor that is found by
 * reflection and cached in constructorRef. toJson writes the five keys back in the same order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "NAME_SHADOWING")
class ApiErrorBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ApiErrorBody>() {
    /**
     * The position of each name is the index selectName returns, and the when branches and mask
     * bits in fromJson depend on that order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("error", "error_description", "code", "retry_in", "message")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(), "error")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType,
        emptySet(), "retry_in")

    @Volatile
    private var constructorRef: Constructor<ApiErrorBody>? = null

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("ApiErrorBody").append(')')
        }

    override fun fromJson(reader: JsonReader): ApiErrorBody {
        var error: String? = null
        var error_description: String? = null
        var code: String? = null
        var retry_in: Long? = null
        var message: String? = null
        // All bits start set, meaning the key has not been seen; reading key i clears bit i, even
        // when its value is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    error_description = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    retry_in = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe0 has only the low five bits clear, so this holds only when all five keys were
        // read. For example, a body with only error and code leaves mask0 at 0xfffffffa and falls
        // through to the reflective path below.
        if (mask0 == 0xffffffe0.toInt()) {
            return ApiErrorBody(
                error = error,
                error_description = error_description,
                code = code,
                retry_in = retry_in,
                message = message,
            )
        }
        // Kotlin adds this constructor for default parameters. After the five values it takes the
        // mask, where a set bit means that parameter uses its default, and then a marker argument
        // passed as null. The lookup runs once and is reused.
        val localConstructor: Constructor<ApiErrorBody> = this.constructorRef ?:
            ApiErrorBody::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, Long::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            error,
            error_description,
            code,
            retry_in,
            message,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiErrorBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("error_description")
        nullableStringAdapter.toJson(writer, value_.error_description)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("retry_in")
        nullableLongAdapter.toJson(writer, value_.retry_in)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
