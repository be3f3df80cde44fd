/*
 * Converts JSON objects to and from ApiCancellationRequest, which has two non-null fields (id,
 * status) and two nullable ones (reason, created_at). fromJson reads each known name, checks for
 * null only in the non-null pair, and tracks the fields it saw in mask. A complete object goes to
 * the direct constructor, and anything else goes to the cached reflective defaults constructor.
 * toJson emits all four names in order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi [com.squareup.moshi.JsonAdapter] for [ApiCancellationRequest].
 */
class ApiCancellationRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ApiCancellationRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id", "status", "reason", "created_at")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "reason")

    @Volatile
    private var constructorRef: Constructor<ApiCancellationRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiCancellationRequest)"

    override fun fromJson(reader: JsonReader): ApiCancellationRequest {
        // Starts at 0L, not null: if id is absent, it is still handed to newInstance for a
        // primitive long parameter, which cannot take null. Bit 0x1 stays set, so the constructor
        // substitutes its default.
        var id: Long? = 0L
        reader.beginObject()
        var status: String? = null
        var reason: String? = null
        var created_at: String? = null
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    // An explicit JSON null is accepted here and still clears the bit, so the
                    // object receives null rather than the declared default.
                    reason = nullableStringAdapter.fromJson(reader); mask = mask and 0x4.inv()
                }
                3 -> {
                    created_at = nullableStringAdapter.fromJson(reader); mask = mask and 0x8.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"id":5,"status":"open"} clears only 0x1 and 0x2, so mask = ~0x3. That differs
        // from ~0xf, so control takes the reflective branch with reason and created_at defaulted.
        if (mask == 0xf.inv()) {
            // All params are non-null after the null-check above.
            @Suppress("UNCHECKED_CAST")
            return ApiCancellationRequest(
                id = id as Long,
                status = status as String,
                reason = reason,
                created_at = created_at,
            )
        } else {
            val local = constructorRef
                ?: (ApiCancellationRequest::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it })
            return local.newInstance(id, status, reason, created_at, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApiCancellationRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("status"); stringAdapter.toJson(writer, value_.status)
        // Whether a null reason is written as null or dropped along with its name depends on the
        // writer's serializeNulls setting.
        writer.name("reason"); nullableStringAdapter.toJson(writer, value_.reason)
        writer.name("created_at"); nullableStringAdapter.toJson(writer, value_.created_at)
        writer.endObject()
    }
}
