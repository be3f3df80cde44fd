/*
 * Converts SupportTicket to and from JSON objects with Moshi. Reading walks the object's names
 * once, sends each known name through one of three delegate adapters, and records in a bit mask
 * which fields were seen. The mask then decides whether the plain constructor or a cached
 * reflective defaults constructor builds the result. Writing emits the five names in a fixed
 * order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupportTicketJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SupportTicket>() {
    /**
     * Index order matches the when branches in fromJson: selectName returns 0 for id through 4 for
     * updated_at, and -1 for any other name.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "subject",
            "status",
            "created_at",
            "updated_at",
        )

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.javaPrimitiveType,
            emptySet(),
            "id",
        )

    /**
     * Shared by subject and status; a null from it makes fromJson throw instead of storing null.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "subject",
        )

    /**
     * Shared by created_at and updated_at, where a JSON null is kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "created_at",
        )

    @Volatile
    private var constructorRef: Constructor<SupportTicket>? = null

    override fun toString(): String = buildString(capacity = 35) { append("GeneratedJsonAdapter(").append("SupportTicket").append(')') }

    override fun fromJson(reader: JsonReader): SupportTicket {
        // Starts at 0L rather than null, so the cast to Long below cannot fail when id is absent;
        // the constructor choice rests on the mask, not on this value.
        var id: Long? = 0L
        var subject: String? = null
        var status: String? = null
        var created_at: String? = null
        var updated_at: String? = null
        // All bits set; reading the field with option index n clears bit n, so a set bit marks a
        // field still missing.
        var mask0 = 0xffffffff.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            // A name seen twice is read twice, and the later value wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id =
                        longAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull(
                                "id",
                                "id",
                                reader,
                            )
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    subject =
                        stringAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull(
                                "subject",
                                "subject",
                                reader,
                            )
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    status =
                        stringAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull(
                                "status",
                                "status",
                                reader,
                            )
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // Unlike the non-null fields, a JSON null here is stored and still clears the
                    // bit, so it counts as present.
                    created_at = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    updated_at = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // Only the low five bits belong to fields, so 0xffffffe0 means all were present; an object
        // with just id and subject leaves 0xfffffffc and takes the reflective path.
        if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly.
            @Suppress("UNCHECKED_CAST")
            return SupportTicket(
                id as Long,
                subject as String,
                status as String,
                created_at,
                updated_at,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SupportTicket> = this.constructorRef ?:
                SupportTicket::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { 
                    this.constructorRef = it
                }
            // The mask fills the int parameter: Kotlin's synthetic constructor uses the declared
            // default for each parameter whose bit is still set, so a missing status becomes
            // "open"; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id,
                subject,
                status,
                created_at,
                updated_at,
                mask0,
                null,
            )
        }
    }

    /**
     * Output order is fixed by these calls, whatever order the fields were read in.
     */
    override fun toJson(writer: JsonWriter, value_: SupportTicket?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("subject")
        stringAdapter.toJson(writer, value_.subject)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.created_at)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value_.updated_at)
        writer.endObject()
    }
}
