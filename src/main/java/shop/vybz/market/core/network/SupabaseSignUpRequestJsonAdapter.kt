/*
 * Serializes SupabaseSignUpRequest as a JSON object with "email", "password" and a nested "data"
 * object. Both strings go through one shared String adapter. The nested value is handed to
 * whatever adapter Moshi supplies for SignUpMetaData, so that adapter defines its shape. fromJson
 * accepts keys in any order, ignores unknown ones and builds the request after endObject. toJson
 * writes the three keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseSignUpRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SupabaseSignUpRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password", "data")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "email")

    /**
     * This adapter is looked up once, at construction. Reading "data" delegates the whole nested
     * object to it, including any keys inside that object.
     */
    private val signUpMetaDataAdapter: JsonAdapter<SignUpMetaData> =
        moshi.adapter(SignUpMetaData::class.java, emptySet(), "data")

    /**
     * 43 is 21 characters for "GeneratedJsonAdapter(", 21 for "SupabaseSignUpRequest" and 1 for
     * ")".
     */
    override fun toString(): String =
        buildString(43) {
            append("GeneratedJsonAdapter(").append("SupabaseSignUpRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): SupabaseSignUpRequest {
        var email: String? = null
        var password: String? = null
        var `data`: SignUpMetaData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    email =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("email", "email", reader)
                }

                1 -> {
                    password =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("password", "password", reader)
                }

                // A null "data" value throws here, while a missing "data" key throws only after
                // the loop, in the constructor call below.
                2 -> {
                    `data` =
                        signUpMetaDataAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("data_", "data", reader)
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseSignUpRequest(
            email = email ?: throw Util.missingProperty("email", "email", reader),
            password = password ?: throw Util.missingProperty("password", "password", reader),
            data = `data` ?: throw Util.missingProperty("data_", "data", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SupabaseSignUpRequest?,
    ) {
        // Writing a null request throws, so callers that need JSON null must wrap this adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("data")
        signUpMetaDataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
