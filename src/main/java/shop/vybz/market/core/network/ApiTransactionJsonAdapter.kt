/*
 * Converts ApiTransaction objects to and from JSON objects with Moshi, following the same scheme
 * as the review adapter. Keys are matched against a fixed name table, values are decoded by
 * delegate adapters, and a bit mask tracks which of the five properties appeared. A full object
 * goes to the constructor directly. A partial one goes through the reflected defaults constructor,
 * cached after first use, so missing keys take their declared defaults. Writing emits all five
 * names in table order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/** Moshi JSON adapter for [ApiTransaction]. */
internal class ApiTransactionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ApiTransaction>() {
    /**
     * The indices 0 to 4 that selectName returns must match the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("transaction_id", "status",
        "amount", "mmg_result_message", "created_at")

    /**
     * A non-null String delegate shared by transaction_id and status.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "transaction_id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "amount")

    /**
     * Shared by mmg_result_message and created_at.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "mmg_result_message")

    @Volatile
    private var constructorRef: Constructor<ApiTransaction>? = null

    /**
     * Capacity 36 is the length of the built text: 21 + 14 + 1 characters.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ApiTransaction").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiTransaction {
        // transaction_id and status are held as nullable locals so that they can stay null until
        // their key is read.
        var `transaction_id`: String? = null
        var `status`: String? = null
        var `amount`: Long = 0
        var `mmg_result_message`: String? = null
        var `created_at`: String? = null
        // Bit n clears when options index n is read; only the low five bits are checked.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped as a name and value pair, leaving the reader
                    // positioned at the next key.
                    reader.skipValue()
                }
                0 -> {
                    // transaction_id
                    `transaction_id` = stringAdapter.fromJson(reader) ?: throw
                            // A null here is an error rather than a fallback to the empty-string
                            // default.
                            Util.unexpectedNull("transaction_id", "transaction_id", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // status
                    `status` = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // amount
                    `amount` = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount",
                        "amount", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // mmg_result_message
                    `mmg_result_message` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // created_at
                    `created_at` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // This equals 0xffffffe0 only when bits 0 to 4 are all cleared, so transaction_id and
        // status were both read; those reads reject null, which is why the as String casts below
        // hold.
        if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ApiTransaction(
                `transaction_id` = `transaction_id` as String,
                `status` = `status` as String,
                `amount` = `amount`,
                `mmg_result_message` = `mmg_result_message`,
                `created_at` = `created_at`
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ApiTransaction> = this.constructorRef ?:
            ApiTransaction::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Long::class.javaPrimitiveType, String::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // A missing transaction_id or status is passed as null, but its set mask bit makes the
            // constructor use "". For example, if only transaction_id and amount are present, bits
            // 0 and 2 are cleared, giving mask0 = 0xfffffffa; status becomes "", and
            // mmg_result_message and created_at stay null.
            return localConstructor.newInstance(`transaction_id`, `status`, `amount`,
                `mmg_result_message`, `created_at`, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: ApiTransaction?) {
        // A null transaction is refused outright; callers writing nullable values must wrap the
        // adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All five names are written in table order. The two nullable properties pass null to
        // their delegate, which leaves the writer's serializeNulls setting to decide whether the
        // name appears.
        writer.beginObject()
        writer.name("transaction_id")
        stringAdapter.toJson(writer, value.`transaction_id`)
        writer.name("status")
        stringAdapter.toJson(writer, value.`status`)
        writer.name("amount")
        longAdapter.toJson(writer, value.`amount`)
        writer.name("mmg_result_message")
        nullableStringAdapter.toJson(writer, value.`mmg_result_message`)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value.`created_at`)
        writer.endObject()
    }
}
