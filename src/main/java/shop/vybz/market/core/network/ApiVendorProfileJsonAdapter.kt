/*
 * Converts vendor profile JSON objects to and from ApiVendorProfile. fromJson matches each key
 * against a fixed name table and decodes the value with one of four type adapters. It clears one
 * bit of a 32-bit mask for every field it sees. When all 17 fields arrived it calls the primary
 * constructor directly. Otherwise it looks up the Kotlin defaults constructor by reflection once,
 * caches it, and passes the mask so absent fields take the class's own defaults. toJson writes all
 * 17 properties in table order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi Codegen output for [ApiVendorProfile].
 */
class ApiVendorProfileJsonAdapter(moshi: Moshi) : JsonAdapter<ApiVendorProfile>() {

    /**
     * The position of each name is the index selectName returns, the when branch below and the
     * mask bit that branch clears, so adding or reordering a key means changing all three
     * together; "id" at index 0 maps to bit 0, and "bio_text" at index 16 maps to bit 16.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "business_name", "business_description", "banner_image_url",
        "opening_hours", "avenue", "lane", "vendor_type",
        "whatsapp_number_public", "whatsapp_number", "offers_pickup",
        "offers_delivery", "delivery_fee", "total_views", "total_purchases",
        "tour_url", "bio_text",
    )

    /**
     * Each Kotlin type gets one adapter, shared by every field of that type; the name passed is
     * only that of the first field using it.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "business_name")
    /**
     * Serves every optional string field; a null result from this adapter is stored as is, while
     * the required string fields treat the same result as an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "business_description")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "whatsapp_number_public")

    // Cached synthetic defaults constructor, looked up on first use.
    @Volatile
    private var constructorRef: Constructor<ApiVendorProfile>? = null

    /**
     * Label returned when the adapter is printed or logged.
     */
    override fun toString(): String = "GeneratedJsonAdapter(ApiVendorProfile)"

    /**
     * The locals start at fallback values that only satisfy their types; whenever a field's mask
     * bit stays set, the defaults constructor ignores that local and uses the class's own default
     * instead.
     */
    override fun fromJson(reader: JsonReader): ApiVendorProfile {
        var id: Long = 0L
        var businessName: String = ""
        var businessDescription: String? = null
        var bannerImageUrl: String? = null
        var openingHours: String? = null
        var avenue: String? = null
        var lane: String? = null
        var vendorType: String = "shop"
        var whatsappNumberPublic: Boolean = false
        var whatsappNumber: String? = null
        var offersPickup: Boolean = false
        var offersDelivery: Boolean = false
        var deliveryFee: Long = 0L
        var totalViews: Long = 0L
        var totalPurchases: Long = 0L
        var tourUrl: String? = null
        var bioText: String? = null
        // All 32 bits start set, and a set bit i means field i was absent. Clearing bits 0 to 16
        // for the 17 fields leaves 0xFFFE0000, which is -0x20000, the value tested after the loop.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means an unrecognised key: its name and value are skipped and the mask is
            // untouched, so extra fields never fail the parse. A repeated key is decoded again and
            // overwrites the earlier value; its bit is already clear.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    // A JSON null for a required field is reported through Util.unexpectedNull
                    // with the property and key names, which aborts the whole parse.
                    id = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    businessName = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("business_name", "business_name", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    // An explicit JSON null still clears the bit, so null is passed to the
                    // constructor instead of the class default; only an absent key falls back to
                    // the default.
                    businessDescription = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    bannerImageUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    openingHours = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    avenue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    lane = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    vendorType = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("vendor_type", "vendor_type", reader)
                    mask0 = mask0 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    whatsappNumberPublic = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("whatsapp_number_public", "whatsapp_number_public", reader)
                    // 0xFFFFFEFF has only bit 8 clear, matching option index 8; each branch k uses
                    // the mask with only bit k clear.
                    mask0 = mask0 and 0xFFFFFEFF.toInt()
                }
                9 -> {
                    whatsappNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFDFF.toInt()
                }
                10 -> {
                    offersPickup = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("offers_pickup", "offers_pickup", reader)
                    mask0 = mask0 and 0xFFFFFBFF.toInt()
                }
                11 -> {
                    offersDelivery = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("offers_delivery", "offers_delivery", reader)
                    mask0 = mask0 and 0xFFFFF7FF.toInt()
                }
                12 -> {
                    deliveryFee = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("delivery_fee", "delivery_fee", reader)
                    mask0 = mask0 and 0xFFFFEFFF.toInt()
                }
                13 -> {
                    totalViews = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("total_views", "total_views", reader)
                    mask0 = mask0 and 0xFFFFDFFF.toInt()
                }
                14 -> {
                    totalPurchases = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("total_purchases", "total_purchases", reader)
                    mask0 = mask0 and 0xFFFFBFFF.toInt()
                }
                15 -> {
                    tourUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFF7FFF.toInt()
                }
                16 -> {
                    bioText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFEFFFF.toInt()
                }
                else -> Unit
            }
        }
        // Reached once hasNext reports no more pairs; it consumes the closing brace.
        reader.endObject()
        // Example: a payload with all 17 keys clears bits 0 to 16, gives -0x20000 and takes the
        // direct constructor. Omitting only "tour_url" leaves bit 15 set, giving 0xFFFE8000
        // (-0x18000), so the defaults path runs.
        if (mask0 == -0x20000) {
            return ApiVendorProfile(
                id = id,
                business_name = businessName,
                business_description = businessDescription,
                banner_image_url = bannerImageUrl,
                opening_hours = openingHours,
                avenue = avenue,
                lane = lane,
                vendor_type = vendorType,
                whatsapp_number_public = whatsappNumberPublic,
                whatsapp_number = whatsappNumber,
                offers_pickup = offersPickup,
                offers_delivery = offersDelivery,
                delivery_fee = deliveryFee,
                total_views = totalViews,
                total_purchases = totalPurchases,
                tour_url = tourUrl,
                bio_text = bioText,
            )
        } else {
            // The parameter list matches the Kotlin defaults constructor: the 17 property types,
            // one Int mask and the DefaultConstructorMarker. Concurrent first calls may each
            // perform the lookup and store an equivalent Constructor, and @Volatile makes the
            // stored reference visible to other threads.
            val localConstructor: Constructor<ApiVendorProfile> = this.constructorRef
                ?: ApiVendorProfile::class.java
                    .getDeclaredConstructor(
                        Long::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Boolean::class.javaPrimitiveType,
                        String::class.java,
                        Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    )
                    .also { this.constructorRef = it }
            // Arguments follow property order, then mask0 and null for the marker. For each set
            // bit, the constructor applies the class's default expression in place of the passed
            // local. Exceptions thrown inside the constructor arrive wrapped by newInstance in an
            // InvocationTargetException.
            return localConstructor
                .newInstance(
                    id, businessName, businessDescription, bannerImageUrl,
                    openingHours, avenue, lane, vendorType, whatsappNumberPublic,
                    whatsappNumber, offersPickup, offersDelivery, deliveryFee,
                    totalViews, totalPurchases, tourUrl, bioText, mask0, null,
                )
        }
    }

    /**
     * A null value is rejected rather than written as JSON null; callers that need null output
     * wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: ApiVendorProfile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written in the same order as the options table, none omitted; whether
        // a null optional string appears in the output depends on the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("business_name"); stringAdapter.toJson(writer, value_.business_name)
        writer.name("business_description")
        nullableStringAdapter.toJson(writer, value_.business_description)
        writer.name("banner_image_url")
        nullableStringAdapter.toJson(writer, value_.banner_image_url)
        writer.name("opening_hours")
        nullableStringAdapter.toJson(writer, value_.opening_hours)
        writer.name("avenue"); nullableStringAdapter.toJson(writer, value_.avenue)
        writer.name("lane"); nullableStringAdapter.toJson(writer, value_.lane)
        writer.name("vendor_type"); stringAdapter.toJson(writer, value_.vendor_type)
        writer.name("whatsapp_number_public")
        booleanAdapter.toJson(writer, value_.whatsapp_number_public)
        writer.name("whatsapp_number")
        nullableStringAdapter.toJson(writer, value_.whatsapp_number)
        writer.name("offers_pickup")
        booleanAdapter.toJson(writer, value_.offers_pickup)
        writer.name("offers_delivery")
        booleanAdapter.toJson(writer, value_.offers_delivery)
        writer.name("delivery_fee"); longAdapter.toJson(writer, value_.delivery_fee)
        writer.name("total_views"); longAdapter.toJson(writer, value_.total_views)
        writer.name("total_purchases"); longAdapter.toJson(writer, value_.total_purchases)
        writer.name("tour_url"); nullableStringAdapter.toJson(writer, value_.tour_url)
        writer.name("bio_text"); nullableStringAdapter.toJson(writer, value_.bio_text)
        writer.endObject()
    }
}
