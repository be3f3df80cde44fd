/*
 * Maps PendingPayment to and from a JSON object with the keys transaction_id, amount, status and
 * created_at. fromJson accepts the keys in any order and clears one mask bit for each key it sees.
 * A complete object goes to the plain constructor; otherwise the defaults constructor, cached in
 * constructorRef after a reflective lookup, fills in the declared defaults for missing keys. Only
 * created_at accepts JSON null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PendingPaymentJsonAdapter(moshi: Moshi) : JsonAdapter<PendingPayment>() {
    private val options: JsonReader.Options = JsonReader.Options.of("transaction_id",
            "amount", "status", "created_at")

    /**
     * Shared by transaction_id and status. Unlike nullableStringAdapter, a null read through it is
     * turned into an error by fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "transaction_id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "amount")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "created_at")

    @Volatile
    private var constructorRef: Constructor<PendingPayment>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PendingPayment").append(')')
    }

    override fun fromJson(reader: JsonReader): PendingPayment {
        var transaction_id: String? = null
        var amount: Long? = 0L
        var status: String? = null
        var created_at: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    transaction_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transaction_id",
                            "transaction_id", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    amount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount",
                            "amount", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // created_at may be null, so the value is stored as read and its bit is still
                    // cleared. An explicit null therefore stays null rather than taking the
                    // default, which is also null here.
                    created_at = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 means bits 0 to 3 are all cleared. For example, a body with only
        // transaction_id and amount yields -1 & ~1 & ~2 = 0xfffffffc, so the reflective path runs
        // with bits 2 and 3 set and the payment gets status pending and a null created_at.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PendingPayment(
                transaction_id = transaction_id!!,
                amount = amount!!,
                status = status!!,
                created_at = created_at
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = this.constructorRef ?:
                PendingPayment::class.java.getDeclaredConstructor(String::class.java, Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The mask goes in as the Int parameter and null fills the DefaultConstructorMarker
            // slot. Values for parameters whose bit is set are ignored.
            return localConstructor.newInstance(
                transaction_id,
                amount,
                status,
                created_at,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PendingPayment?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("transaction_id")
        stringAdapter.toJson(writer, value_.transaction_id)
        writer.name("amount")
        longAdapter.toJson(writer, value_.amount)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("created_at")
        // A null created_at is handed to the writer, which by Moshi's default omits both the name
        // and the null unless serializeNulls is enabled.
        nullableStringAdapter.toJson(writer, value_.created_at)
        writer.endObject()
    }
}
