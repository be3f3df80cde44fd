/*
 * Reads and writes LanesResponse as a JSON object with a single lanes array, passing each element
 * to the ApiLane adapter that Moshi supplies. When lanes is missing, fromJson calls the defaults
 * constructor, which is looked up once by reflection and cached, so the result carries the class's
 * empty list.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LanesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LanesResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("lanes")

    private val listOfApiLaneAdapter: JsonAdapter<List<ApiLane>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ApiLane::class.java),
            emptySet(), "lanes")

    @Volatile
    private var constructorRef: Constructor<LanesResponse>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("LanesResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): LanesResponse {
        var lanes: List<ApiLane>? = null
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
                    // An explicit JSON null for lanes throws instead of falling back to the empty
                    // default.
                    lanes = listOfApiLaneAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lanes",
                            "lanes", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // If lanes was read, bit 0 is cleared and mask0 equals 0xfffffffe, which takes the direct
        // path. If the key is absent, mask0 stays -1 and the defaults constructor receives lanes
        // as null with bit 0 set, so it substitutes emptyList().
        if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return LanesResponse(
                lanes = lanes!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = this.constructorRef ?:
                LanesResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            return localConstructor.newInstance(
                lanes,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: LanesResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lanes")
        // The list is always written, so an empty list serialises as an empty array.
        listOfApiLaneAdapter.toJson(writer, value_.lanes)
        writer.endObject()
    }
}
