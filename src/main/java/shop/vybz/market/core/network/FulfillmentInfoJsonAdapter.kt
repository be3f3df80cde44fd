/*
 * Converts FulfillmentInfo to and from a six-key JSON object with Moshi. fromJson matches each key
 * against a fixed option list, reads its value through a per-type adapter and clears one mask bit.
 * Afterwards the mask picks the plain constructor when every key arrived, or else the defaults
 * constructor, looked up by reflection once and cached in constructorRef. toJson writes all six
 * keys in a fixed order. A JSON null for any value throws.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FulfillmentInfoJsonAdapter(moshi: Moshi) : JsonAdapter<FulfillmentInfo>() {
    /**
     * A name's position in this list is the index selectName returns, so 0 is offers_pickup and 5
     * is window_shopper_mode; the when-branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("offers_pickup",
            "offers_delivery", "delivery_fee", "delivery_mode", "has_pin",
            "window_shopper_mode")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "offers_pickup")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "delivery_fee")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "delivery_mode")

    @Volatile
    private var constructorRef: Constructor<FulfillmentInfo>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("FulfillmentInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): FulfillmentInfo {
        // These starting values only fill the argument slots for missing keys. The defaults
        // constructor ignores any slot whose mask bit is set and uses that parameter's declared
        // default instead.
        var offers_pickup: Boolean? = false
        var offers_delivery: Boolean? = false
        var delivery_fee: Long? = 0L
        var delivery_mode: String? = null
        var has_pin: Boolean? = false
        var window_shopper_mode: Boolean? = false
        // All bits start set and key n clears bit n, so a set bit among the low six marks a key
        // that never appeared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped together with their whole value, nested objects
                    // included.
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null throws JsonDataException through Util.unexpectedNull instead of
                    // reaching the non-null field; a repeated key overwrites the earlier value.
                    offers_pickup = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offers_pickup",
                            "offers_pickup", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    offers_delivery = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offers_delivery",
                            "offers_delivery", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    delivery_fee = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delivery_fee",
                            "delivery_fee", reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    delivery_mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delivery_mode",
                            "delivery_mode", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    has_pin = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("has_pin",
                            "has_pin", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    window_shopper_mode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("window_shopper_mode",
                            "window_shopper_mode", reader)
                    mask0 = mask0 and 0x20.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 is -1 with bits 0 to 5 cleared. A body lacking has_pin leaves bit 4 set,
        // which gives 0xffffffd0 and takes the reflective path.
        if (mask0 == 0xffffffc0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return FulfillmentInfo(
                offers_pickup = offers_pickup!!,
                offers_delivery = offers_delivery!!,
                delivery_fee = delivery_fee!!,
                delivery_mode = delivery_mode!!,
                has_pin = has_pin!!,
                window_shopper_mode = window_shopper_mode!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = this.constructorRef ?:
                FulfillmentInfo::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    String::class.java, Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // Arguments follow the constructor's parameter order: the six values, then the mask
            // naming the parameters to default, then null for the DefaultConstructorMarker slot.
            return localConstructor.newInstance(
                offers_pickup,
                offers_delivery,
                delivery_fee,
                delivery_mode,
                has_pin,
                window_shopper_mode,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FulfillmentInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on each call in options order, even when a value equals its
        // default.
        writer.beginObject()
        writer.name("offers_pickup")
        booleanAdapter.toJson(writer, value_.offers_pickup)
        writer.name("offers_delivery")
        booleanAdapter.toJson(writer, value_.offers_delivery)
        writer.name("delivery_fee")
        longAdapter.toJson(writer, value_.delivery_fee)
        writer.name("delivery_mode")
        stringAdapter.toJson(writer, value_.delivery_mode)
        writer.name("has_pin")
        booleanAdapter.toJson(writer, value_.has_pin)
        writer.name("window_shopper_mode")
        booleanAdapter.toJson(writer, value_.window_shopper_mode)
        writer.endObject()
    }
}
