/*
 * Converts SupabaseRefreshRequest to and from a JSON object whose only key is "refresh_token",
 * using one String adapter from Moshi for the value. fromJson keeps the token in a local until
 * endObject, then fails if the key never appeared. toJson writes the key and its value inside one
 * object.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseRefreshRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SupabaseRefreshRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "refresh_token")

    /**
     * The capacity of 44 equals 21 characters of "GeneratedJsonAdapter(" plus 22 of the type name
     * plus the closing parenthesis.
     */
    override fun toString(): String =
        buildString(44) {
            append("GeneratedJsonAdapter(").append("SupabaseRefreshRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): SupabaseRefreshRequest {
        var refreshToken: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is "refresh_token". On -1 the name has not been consumed, so skipName and
            // skipValue discard the whole pair.
            when (reader.selectName(options)) {
                0 -> {
                    refreshToken =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("refresh_token", "refresh_token", reader)
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseRefreshRequest(
            refresh_token = refreshToken ?: throw Util.missingProperty("refresh_token", "refresh_token", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SupabaseRefreshRequest?,
    ) {
        // A null request is rejected with an exception rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("refresh_token")
        stringAdapter.toJson(writer, value_.refresh_token)
        writer.endObject()
    }
}
