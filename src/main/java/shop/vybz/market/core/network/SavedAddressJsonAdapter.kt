/*
 * Converts SavedAddress values to and from JSON objects with Moshi, using one delegate adapter per
 * value type for the eleven keys in options. fromJson walks the object once. It stores each
 * recognised value in a local, clears that key's bit in an int mask, and skips names it does not
 * know. After the object closes, the mask picks the path: a direct constructor call when every key
 * was present, otherwise a cached reflective constructor that fills absent parameters from
 * defaults. toJson writes the same eleven keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedAddressJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SavedAddress>() {
    /**
     * selectName returns the index of the matched name in this list, so the when branches in
     * fromJson and their mask bits (bit n for index n) must keep this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "label", "full_name",
        "phone", "email", "address", "city", "country", "lat", "lng", "is_default")

    /**
     * Each delegate adapter is resolved once, when this adapter is built; the last argument names
     * a field for Moshi's error reporting.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "label")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "full_name")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "lat")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "is_default")

    @Volatile
    private var constructorRef: Constructor<SavedAddress>? = null

    /**
     * Capacity 34 is the exact output length: 21 characters for "GeneratedJsonAdapter(", 12 for
     * "SavedAddress" and 1 for ')'.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SavedAddress").append(')') }

    override fun fromJson(reader: JsonReader): SavedAddress? {
        // id and is_default start as non-null 0L and false, so the !! on them in the direct path
        // cannot fail, while the other locals start null.
        var id: Long? = 0L
        var label: String? = null
        var full_name: String? = null
        var phone: String? = null
        var email: String? = null
        var address: String? = null
        var city: String? = null
        var country: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var is_default: Boolean? = false
        reader.beginObject()
        // Every bit starts set and each key read clears its own bit, so the bits still set after
        // the loop mark the absent keys.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a non-null field throws here instead of being stored; the
                    // same holds for every field read with stringAdapter or booleanAdapter.
                    id = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    // An explicit JSON null for label is stored as null but still clears bit 1
                    // (value 2), so it counts as present.
                    label = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and (2.inv())
                }
                2 -> {
                    full_name = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("full_name", "full_name", reader)
                    mask = mask and (4.inv())
                }
                3 -> {
                    phone = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and (8.inv())
                }
                4 -> {
                    email = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("email", "email", reader)
                    mask = mask and (16.inv())
                }
                5 -> {
                    address = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("address", "address", reader)
                    mask = mask and (32.inv())
                }
                6 -> {
                    city = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("city",
                        "city", reader)
                    mask = mask and (64.inv())
                }
                7 -> {
                    country = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("country", "country", reader)
                    mask = mask and (128.inv())
                }
                8 -> {
                    lat = this.nullableDoubleAdapter.fromJson(reader)
                    mask = mask and (256.inv())
                }
                9 -> {
                    lng = this.nullableDoubleAdapter.fromJson(reader)
                    mask = mask and (512.inv())
                }
                10 -> {
                    is_default = this.booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("is_default", "is_default", reader)
                    mask = mask and (1024.inv())
                }
            }
        }
        reader.endObject()
        // Reading all eleven keys clears bits 0 to 10 (values 1 to 1024, sum 2047), and -1 with
        // those bits cleared is -2048. If only is_default is missing, bit 10 stays set and mask is
        // -1024, so the reflective path runs.
        if (mask == -2048) {
            // All parameters with defaults are non-null, we can call the constructor
            return SavedAddress(
                id = id!!,
                label = label,
                full_name = full_name!!,
                phone = phone,
                email = email!!,
                address = address!!,
                city = city!!,
                country = country!!,
                lat = lat,
                lng = lng,
                is_default = is_default!!
            )
        }
        // There are default parameters, use the reflective constructor
        val localConstructor: Constructor<SavedAddress> = this.constructorRef ?:
        SavedAddress::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Double::class.javaObjectType,
            Double::class.javaObjectType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // The lookup matches Kotlin's synthetic default-argument constructor: the eleven
                // property types, then the int mask, then the marker type.
                this.constructorRef = it
            }
        // Absent values go in as their initial locals (null, or 0L and false for id and
        // is_default), and the trailing null fills the marker slot. The mask's set bits tell the
        // constructor which arguments to replace with defaults.
        return localConstructor.newInstance(id, label, full_name, phone, email, address,
            city, country, lat, lng, is_default, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: SavedAddress?) {
        // A null SavedAddress is rejected rather than written as a JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eleven keys are written in options order, each through the same adapter used for
        // that key when reading.
        writer.beginObject()
        writer.name("id")
        this.longAdapter.toJson(writer, value_.id)
        writer.name("label")
        this.nullableStringAdapter.toJson(writer, value_.label)
        writer.name("full_name")
        this.stringAdapter.toJson(writer, value_.full_name)
        writer.name("phone")
        this.nullableStringAdapter.toJson(writer, value_.phone)
        writer.name("email")
        this.stringAdapter.toJson(writer, value_.email)
        writer.name("address")
        this.stringAdapter.toJson(writer, value_.address)
        writer.name("city")
        this.stringAdapter.toJson(writer, value_.city)
        writer.name("country")
        this.stringAdapter.toJson(writer, value_.country)
        writer.name("lat")
        this.nullableDoubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        this.nullableDoubleAdapter.toJson(writer, value_.lng)
        writer.name("is_default")
        this.booleanAdapter.toJson(writer, value_.is_default)
        writer.endObject()
    }
}
