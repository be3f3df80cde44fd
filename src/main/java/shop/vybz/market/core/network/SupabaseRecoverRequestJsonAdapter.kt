/*
 * Reads and writes a SupabaseRecoverRequest as a JSON object with a single "email" string, and
 * hands the string value to an adapter obtained from Moshi. fromJson matches each key against
 * options by index and builds the request only after the object closes. toJson emits the same
 * single key.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseRecoverRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SupabaseRecoverRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "email")

    /**
     * The capacity of 44 is the exact output length: 21 characters for "GeneratedJsonAdapter(", 22
     * for the type name and 1 for ")".
     */
    override fun toString(): String =
        buildString(44) {
            append("GeneratedJsonAdapter(").append("SupabaseRecoverRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): SupabaseRecoverRequest {
        var email: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for "email" and -1 for any other key, and unknown keys are
            // skipped. If "email" appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    email =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("email", "email", reader)
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseRecoverRequest(
            email = email ?: throw Util.missingProperty("email", "email", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SupabaseRecoverRequest?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
