/*
 * Reads and writes DeliveryZoneResponse JSON with a single optional zone key, passing the zone
 * object to the Moshi adapter for DeliveryZoneDto. A bit mask records whether zone appeared, and
 * that decides between the direct constructor and a cached reflective defaults constructor.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeliveryZoneResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DeliveryZoneResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("zone")

    private val nullableDeliveryZoneDtoAdapter: JsonAdapter<DeliveryZoneDto?> =
            moshi.adapter(DeliveryZoneDto::class.java, emptySet(), "zone")

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("DeliveryZoneResponse").append(')') }

    override fun fromJson(reader: JsonReader): DeliveryZoneResponse {
        var zone: DeliveryZoneDto? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    zone = nullableDeliveryZoneDtoAdapter.fromJson(reader)
                    // -2 clears bit 0, marking zone as present even when its value was JSON null.
                    mask0 = mask0 and -2
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With only one property, -2 means zone appeared; an input like {} keeps -1 and goes
        // through the defaults constructor, which supplies the null default.
        return if (mask0 == -2) {
            // All parameters with defaults are set, invoke the constructor directly
            DeliveryZoneResponse(
                zone = zone
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<DeliveryZoneResponse> =
                    this.constructorRef ?:
                    DeliveryZoneResponse::class.java.getDeclaredConstructor(DeliveryZoneDto::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            // The trailing null fills the marker parameter that singles out this constructor.
            localConstructor.newInstance(
                zone,
                mask0,
                null
            )
        }
    }

    /**
     * Looked up on the first response that lacks zone and reused after that.
     */
    @Volatile
    private var constructorRef: Constructor<DeliveryZoneResponse>? = null

    override fun toJson(writer: JsonWriter, value_: DeliveryZoneResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("zone")
        nullableDeliveryZoneDtoAdapter.toJson(writer, value_.zone)
        writer.endObject()
    }
}
