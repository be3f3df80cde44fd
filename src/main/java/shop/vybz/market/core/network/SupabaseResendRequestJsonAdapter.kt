/*
 * Maps SupabaseResendRequest to a JSON object with the string keys "type" and "email". fromJson
 * collects each key into a nullable local as it appears, in any order, and checks that both are
 * present only after endObject. toJson always writes "type" before "email". A single String
 * adapter from Moshi serves both fields.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseResendRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SupabaseResendRequest>() {
    /**
     * The order of names here decides the branch numbers below: 0 is "type" and 1 is "email".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "email")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "type")

    /**
     * 43 is 21 characters of prefix, 21 of "SupabaseResendRequest" and one for ")".
     */
    override fun toString(): String =
        buildString(43) {
            append("GeneratedJsonAdapter(").append("SupabaseResendRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): SupabaseResendRequest {
        var type: String? = null
        var email: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "type", reader)
                }

                1 -> {
                    // An explicit JSON null for either key throws at once, whereas an absent key
                    // fails only when the request is constructed after the loop.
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
        return SupabaseResendRequest(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            email = email ?: throw Util.missingProperty("email", "email", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SupabaseResendRequest?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
