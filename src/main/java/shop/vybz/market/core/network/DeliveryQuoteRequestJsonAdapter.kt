/*
 * Converts DeliveryQuoteRequest to and from a JSON object with the keys vendor_ids, item_count,
 * lat and lng, using Moshi adapters for the list, int and double values. fromJson reads the keys
 * in any order into local nullable holders and builds the request only after the object closes.
 * toJson writes the four keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DeliveryQuoteRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DeliveryQuoteRequest>() {
    /**
     * The order of these names sets the indexes that selectName returns in fromJson, so 0 is
     * vendor_ids and 3 is lng; reordering the names means reordering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("vendor_ids",
            "item_count", "lat", "lng")

    private val listOfLongAdapter: JsonAdapter<List<Long>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
            emptySet(), "vendor_ids")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "item_count")

    /**
     * Reused for lng as well as lat.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "lat")

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("DeliveryQuoteRequest").append(')') }

    override fun fromJson(reader: JsonReader): DeliveryQuoteRequest {
        var vendor_ids: List<Long>? = null
        var item_count: Int? = null
        var lat: Double? = null
        var lng: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null throws here, while an absent key is
                // reported after the loop; a repeated key overwrites its earlier value.
                0 -> vendor_ids = listOfLongAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("vendor_ids", "vendor_ids", reader)
                1 -> item_count = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("item_count", "item_count", reader)
                2 -> lat = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lat", "lat", reader)
                3 -> lng = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lng", "lng", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every property is required: for example, a body that lacks lng passes the loop and then
        // throws missingProperty here, so no partial request is ever returned.
        return DeliveryQuoteRequest(
            vendor_ids = vendor_ids ?: throw Util.missingProperty("vendor_ids", "vendor_ids",
                    reader),
            item_count = item_count ?: throw Util.missingProperty("item_count", "item_count",
                    reader),
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            lng = lng ?: throw Util.missingProperty("lng", "lng", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeliveryQuoteRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("vendor_ids")
        listOfLongAdapter.toJson(writer, value_.vendor_ids)
        writer.name("item_count")
        intAdapter.toJson(writer, value_.item_count)
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.endObject()
    }
}
