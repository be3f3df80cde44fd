/*
 * Reads and writes `ApiOrderShipping`, an object of six optional strings, using one shared
 * nullable String adapter. `fromJson` records each recognised key in `mask0`. When all six keys
 * appeared, it calls the constructor directly; otherwise it passes the mask to a cached reflective
 * defaults constructor so absent keys take the data class defaults. Unknown keys are skipped,
 * every property accepts JSON null, and `toJson` writes all six names in `options` order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiOrderShippingJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiOrderShipping>() {
    /**
     * Order matters: index N here is branch N in fromJson and bit N of mask0.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("full_name", "address", "city", "country", "phone", "email")

    /**
     * One adapter serves all six properties, since each is `String?`.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "full_name")

    // Cached synthetic defaults constructor, used when some properties were absent.
    @Volatile
    private var constructorRef: Constructor<ApiOrderShipping>? = null

    /**
     * 38 is the exact length: 21 for "GeneratedJsonAdapter(", 16 for "ApiOrderShipping" and 1 for
     * ")".
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ApiOrderShipping").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiOrderShipping {
        // Every default in `ApiOrderShipping` is also null, so an absent key and an explicit null
        // produce the same property value. The mask still routes the two cases through different
        // constructors.
        var full_name: String? = null
        var address: String? = null
        var city: String? = null
        var country: String? = null
        var phone: String? = null
        var email: String? = null
        // Each bit cleared marks a property that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // `selectName` gives the key's index in `options`, or -1 for an unknown name; a
            // repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    full_name = nullableStringAdapter.fromJson(reader)
                    // -2 clears only bit 0. Branch N uses the inverse of (1 shl N); for example,
                    // `email` at index 5 uses -33, the inverse of 32.
                    mask0 = mask0 and -2
                }

                1 -> {
                    address = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -3
                }

                2 -> {
                    city = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -5
                }

                3 -> {
                    country = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -9
                }

                4 -> {
                    phone = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -17
                }

                5 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -33
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFC0 is -64: all bits set except 0 to 5. For example, `{"city":"x"}` leaves
        // `mask0` at -5 (only bit 2 cleared), which takes the defaults path.
        if (mask0 == 0xFFFFFFC0.toInt()) {
            return ApiOrderShipping(
                full_name = full_name,
                address = address,
                city = city,
                country = country,
                phone = phone,
                email = email,
            )
        } else {
            // Six String parameters, then the Int mask, then the marker class, matching the
            // argument order passed to `newInstance`. The result is cached in `constructorRef`
            // after the first lookup.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<ApiOrderShipping> = this.constructorRef ?: ApiOrderShipping::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        String::class.java,
        String::class.java,
        String::class.java,
        String::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER
    ).also { this.constructorRef = it }
            // Set bits in mask0 make the constructor use ApiOrderShipping's defaults for
            // those positions. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                full_name,
                address,
                city,
                country,
                phone,
                email,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all six names even when their values are null; a null `ApiOrderShipping` itself
     * throws unless the adapter is wrapped with `nullSafe`.
     */
    override fun toJson(writer: JsonWriter, value_: ApiOrderShipping?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("full_name")
        nullableStringAdapter.toJson(writer, value_.full_name)
        writer.name("address")
        nullableStringAdapter.toJson(writer, value_.address)
        writer.name("city")
        nullableStringAdapter.toJson(writer, value_.city)
        writer.name("country")
        nullableStringAdapter.toJson(writer, value_.country)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value_.phone)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
