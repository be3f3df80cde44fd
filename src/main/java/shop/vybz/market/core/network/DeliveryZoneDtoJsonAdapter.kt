/*
 * Reads and writes DeliveryZoneDto JSON, tracking in a bit mask which of its four defaulted
 * properties appeared in the input. When all four appeared, the data class constructor is called
 * directly. Otherwise the Kotlin defaults constructor is found by reflection, cached in
 * constructorRef, and given the mask so that absent properties take their declared defaults.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeliveryZoneDtoJsonAdapter(moshi: Moshi) : JsonAdapter<DeliveryZoneDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name",
            "polygon", "area_sq_miles", "updated_at")

    /**
     * Shared by name and updated_at; an explicit JSON null is accepted for either.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "name")

    private val listOfListOfDoubleAdapter: JsonAdapter<List<List<Double>>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            Types.newParameterizedType(List::class.java, Double::class.javaObjectType)),
            emptySet(), "polygon")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "area_sq_miles")

    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("DeliveryZoneDto").append(')') }

    override fun fromJson(reader: JsonReader): DeliveryZoneDto {
        var name: String? = null
        var polygon: List<List<Double>>? = null
        var area_sq_miles: Double? = null
        var updated_at: String? = null
        // Starts with every bit set, and each property read clears its own bit (name is bit 0
        // through updated_at at bit 3); a bit still set later tells the defaults constructor to
        // use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // Polygon is non-null, so an explicit null throws here, but a missing polygon
                    // leaves its bit set and is replaced by the empty-list default.
                    polygon = listOfListOfDoubleAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("polygon", "polygon", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    area_sq_miles = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    updated_at = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This value means all four low bits are cleared; for example, input with only name and
        // polygon leaves mask0 at 0xfffffffc, so the reflective branch fills area_sq_miles and
        // updated_at with their null defaults.
        return if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            DeliveryZoneDto(
                name = name,
                polygon = polygon as List<List<Double>>,
                area_sq_miles = area_sq_miles,
                updated_at = updated_at
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DeliveryZoneDto> =
                    this.constructorRef ?:
                    DeliveryZoneDto::class.java.getDeclaredConstructor(String::class.java,
                    List::class.java, Double::class.javaObjectType, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            // The arguments follow the constructor's parameter list: the four values, then the
            // mask, then null for the marker parameter.
            localConstructor.newInstance(
                name,
                polygon,
                area_sq_miles,
                updated_at,
                mask0,
                null
            )
        }
    }

    /**
     * Filled lazily; concurrent first decodes may each perform the lookup, and whichever result is
     * stored resolves the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<DeliveryZoneDto>? = null

    override fun toJson(writer: JsonWriter, value_: DeliveryZoneDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("polygon")
        listOfListOfDoubleAdapter.toJson(writer, value_.polygon)
        writer.name("area_sq_miles")
        nullableDoubleAdapter.toJson(writer, value_.area_sq_miles)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value_.updated_at)
        writer.endObject()
    }
}
