/*
 * Reads and writes `ApiOrder` as a JSON object with 23 named properties, using Moshi. `fromJson`
 * matches each key against the options table and hands its value to one of the per-type adapters
 * built in the constructor. It also clears that key's bit in `mask0`. When the object ends, a mask
 * showing every key present calls `ApiOrder`'s constructor directly; any other mask goes through a
 * reflective defaults constructor, which is looked up once and cached in `constructorRef`.
 * `toJson` walks the same properties in the same order through the same adapters. Unknown keys are
 * skipped, and a JSON null for a non-nullable property throws.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Every child adapter is requested from `moshi` once, here at construction, so each `fromJson` or
 * `toJson` call reuses the same instances.
 */
class ApiOrderJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiOrder>() {
    /**
     * The position of each name is the index that selectName returns and that fromJson switches
     * on, and bit N of mask0 belongs to name N. Reordering or inserting here means
     * renumbering every branch and mask.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "transaction_id",
            "product_id",
            "vendor_id",
            "delivery_status",
            "tracking_number",
            "amount",
            "quantity",
            "product_name",
            "fulfillment_method",
            "variant_id",
            "option_values",
            "unit_price",
            "subtotal",
            "tax_amount",
            "delivery_fee",
            "total",
            "status",
            "created_at",
            "cancellation_request",
            "shipping",
            "zero_rated",
            "service_charge",
        )

    /**
     * `Long::class.java` is the primitive long type. This one adapter serves every non-null Long
     * property: `id`, `amount`, `unit_price`, `subtotal`, `tax_amount`, `delivery_fee`, `total`
     * and `service_charge`. The name passed is simply the first property that uses it.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "id")

    /**
     * Shared by every `String?` property: `transaction_id`, `tracking_number`, `product_name`,
     * `fulfillment_method`, `status` and `created_at`.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "transaction_id")

    /**
     * `javaObjectType` is the boxed Long type, so this adapter can carry null. It serves
     * `product_id`, `vendor_id` and `variant_id`.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "product_id")

    /**
     * Used only for `delivery_status`, the one non-null String property.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "delivery_status")

    /**
     * Used only for `quantity`.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "quantity")

    /**
     * `Types.newParameterizedType` builds the generic `Map<String, String>` type so Moshi resolves
     * a map adapter with string keys and values for `option_values`.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
            emptySet(),
            "option_values",
        )

    /**
     * Each nested object type gets its own adapter, resolved through `moshi` for that class.
     */
    private val nullableApiCancellationRequestAdapter: JsonAdapter<ApiCancellationRequest?> =
        moshi.adapter(ApiCancellationRequest::class.java, emptySet(), "cancellation_request")

    private val nullableApiOrderShippingAdapter: JsonAdapter<ApiOrderShipping?> =
        moshi.adapter(ApiOrderShipping::class.java, emptySet(), "shipping")

    /**
     * Primitive boolean adapter, used only for `zero_rated`.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "zero_rated")

    // Cached synthetic defaults constructor, used when some properties were absent.
    @Volatile
    private var constructorRef: Constructor<ApiOrder>? = null

    /**
     * The capacity 30 is exactly the output length: 21 characters for "GeneratedJsonAdapter(", 8
     * for "ApiOrder" and 1 for ")".
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("ApiOrder").append(')')
    }

    /**
     * Collects each property into a local as its key appears. The choice between direct and
     * defaults construction is made only after the whole object has been read, so key order in the
     * JSON does not matter.
     */
    override fun fromJson(reader: JsonReader): ApiOrder {
        // Properties of primitive type start at a zero placeholder rather than null, because the
        // defaults constructor takes them as primitive parameters and `newInstance` cannot unbox a
        // null into one.
        var id: Long? = 0L

        // Nullable properties start at null. If the key never appears, the set mask bit makes the
        // defaults constructor substitute `ApiOrder`'s own default for this null.
        var transactionId: String? = null
        var productId: Long? = null
        var vendorId: Long? = null
        var deliveryStatus: String? = null
        var trackingNumber: String? = null
        var amount: Long? = 0L
        var quantity: Int? = 0

        var productName: String? = null
        var fulfillmentMethod: String? = null
        var variantId: Long? = null
        var optionValues: Map<String, String>? = null

        // These five also start at 0, like id. Only the JSON value or ApiOrder's default reaches
        // the result.
        var unitPrice: Long? = 0L
        var subtotal: Long? = 0L
        var taxAmount: Long? = 0L
        var deliveryFee: Long? = 0L
        var total: Long? = 0L

        var status: String? = null
        var createdAt: String? = null

        var cancellationRequest: ApiCancellationRequest? = null
        var shipping: ApiOrderShipping? = null
        // The false placeholder exists for the same primitive-parameter reason as `id`.
        var zeroRated: Boolean? = false
        var serviceCharge: Long? = 0L

        // Each bit cleared marks a property that was present in the JSON.
        var mask0 = -1
        // Accepts only a JSON object; the loop then consumes key/value pairs until the closing
        // brace.
        reader.beginObject()
        while (reader.hasNext()) {
            // `selectName` returns the key's index in `options`, or -1 for a name not listed. A
            // duplicate key simply overwrites the earlier value, and its bit is already clear.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the name and its value must be consumed, so unknown fields from the
                    // server are dropped without failing the parse.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // For a non-null property, a JSON null becomes an error naming the property
                    // instead of being stored.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id",
                        "id",
                        reader,
                    )
                    // -2 has every bit set except bit 0, so the AND clears only `id`'s bit. In
                    // general, branch N uses the inverse of (1 shl N); for example, branch 2 uses
                    // -5, the inverse of 4.
                    mask0 = mask0 and -2
                }

                1 -> {
                    // A JSON null is stored here and the bit is still cleared. An explicit null
                    // therefore overrides `ApiOrder`'s default, while a missing key keeps it.
                    transactionId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -3
                }

                2 -> {
                    productId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and -5
                }

                3 -> {
                    vendorId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and -9
                }

                4 -> {
                    // Same null check as `id`, but for the String-typed `delivery_status`.
                    deliveryStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "delivery_status",
                        "delivery_status",
                        reader,
                    )
                    mask0 = mask0 and -17
                }

                5 -> {
                    trackingNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -33
                }

                6 -> {
                    amount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "amount",
                        "amount",
                        reader,
                    )
                    mask0 = mask0 and -65
                }

                7 -> {
                    // `quantity` is read as an Int; a JSON null is rejected the same way as for
                    // the Long properties.
                    quantity = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "quantity",
                        "quantity",
                        reader,
                    )
                    mask0 = mask0 and -129
                }

                8 -> {
                    productName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -257
                }

                9 -> {
                    fulfillmentMethod = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -513
                }

                10 -> {
                    variantId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and -1025
                }

                11 -> {
                    // The whole nested map is read by the map adapter; a JSON null stores null and
                    // still counts as present.
                    optionValues = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and -2049
                }

                12 -> {
                    unitPrice = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "unit_price",
                        "unit_price",
                        reader,
                    )
                    mask0 = mask0 and -4097
                }

                13 -> {
                    subtotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "subtotal",
                        "subtotal",
                        reader,
                    )
                    mask0 = mask0 and -8193
                }

                14 -> {
                    taxAmount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "tax_amount",
                        "tax_amount",
                        reader,
                    )
                    mask0 = mask0 and -16385
                }

                15 -> {
                    deliveryFee = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "delivery_fee",
                        "delivery_fee",
                        reader,
                    )
                    mask0 = mask0 and -32769
                }

                16 -> {
                    total = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "total",
                        "total",
                        reader,
                    )
                    mask0 = mask0 and -65537
                }

                17 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -131073
                }

                18 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -262145
                }

                19 -> {
                    // The nested object is parsed entirely by its own adapter before control
                    // returns to this loop.
                    cancellationRequest = nullableApiCancellationRequestAdapter.fromJson(reader)
                    mask0 = mask0 and -524289
                }

                20 -> {
                    shipping = nullableApiOrderShippingAdapter.fromJson(reader)
                    mask0 = mask0 and -1048577
                }

                21 -> {
                    zeroRated = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("zero_rated", "zero_rated", reader)
                    mask0 = mask0 and -2097153
                }

                22 -> {
                    serviceCharge = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("service_charge", "service_charge", reader)
                    // Index 22 is the last in `options`, so -4194305, the inverse of (1 shl 22),
                    // clears the highest bit this adapter uses.
                    mask0 = mask0 and -4194305
                }
            }
        }
        // Consumes the closing brace; the reader is then positioned after this object for any
        // caller reading further.
        reader.endObject()
        // 0xFF800000 is -1 with bits 0 to 22 cleared, and bits 23 to 31 are never touched.
        // Equality therefore means all 23 keys appeared. A body missing only `status` leaves bit
        // 17 set, giving 0xFF820000 and taking the else branch.
        if (mask0 == 0xFF800000.toInt()) {
            // Each `as` cast only narrows a nullable local to its non-null type. Every such local
            // was assigned by a branch that throws on null.
            return ApiOrder(
                id = id as Long,
                transaction_id = transactionId,
                product_id = productId,
                vendor_id = vendorId,
                delivery_status = deliveryStatus as String,
                tracking_number = trackingNumber,
                amount = amount as Long,
                quantity = quantity as Int,
                product_name = productName,
                fulfillment_method = fulfillmentMethod,
                variant_id = variantId,
                option_values = optionValues,
                unit_price = unitPrice as Long,
                subtotal = subtotal as Long,
                tax_amount = taxAmount as Long,
                delivery_fee = deliveryFee as Long,
                total = total as Long,
                status = status,
                created_at = createdAt,
                cancellation_request = cancellationRequest,
                shipping = shipping,
                zero_rated = zeroRated as Boolean,
                service_charge = serviceCharge as Long,
            )
        } else {
            // The parameter types are the 23 properties in the same order as the `newInstance`
            // arguments, followed by the Int mask and the marker class. Primitive versus boxed
            // types must follow each property's nullability. Two threads racing here may both
            // perform the lookup; the last write to `constructorRef` stays.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<ApiOrder> = this.constructorRef ?: ApiOrder::class.java.getDeclaredConstructor(
        Long::class.javaPrimitiveType,
        String::class.java,
        Long::class.javaObjectType,
        Long::class.javaObjectType,
        String::class.java,
        String::class.java,
        Long::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        String::class.java,
        String::class.java,
        Long::class.javaObjectType,
        Map::class.java,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
        String::class.java,
        String::class.java,
        ApiCancellationRequest::class.java,
        ApiOrderShipping::class.java,
        Boolean::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER
    ).also { this.constructorRef = it }
            // mask0 tells the constructor which arguments to replace with defaults (set
            // bits). The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id,
                transactionId,
                productId,
                vendorId,
                deliveryStatus,
                trackingNumber,
                amount,
                quantity,
                productName,
                fulfillmentMethod,
                variantId,
                optionValues,
                unitPrice,
                subtotal,
                taxAmount,
                deliveryFee,
                total,
                status,
                createdAt,
                cancellationRequest,
                shipping,
                zeroRated,
                serviceCharge,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every property name in `options` order for any non-null order. A null `ApiOrder`
     * throws, so writing one needs the `nullSafe` wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: ApiOrder?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Each value goes through the same adapter that reads it, so nullable and non-null
        // properties are encoded consistently with `fromJson`.
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("transaction_id")
        nullableStringAdapter.toJson(writer, value_.transaction_id)
        writer.name("product_id")
        nullableLongAdapter.toJson(writer, value_.product_id)
        writer.name("vendor_id")
        nullableLongAdapter.toJson(writer, value_.vendor_id)
        writer.name("delivery_status")
        stringAdapter.toJson(writer, value_.delivery_status)
        writer.name("tracking_number")
        nullableStringAdapter.toJson(writer, value_.tracking_number)
        writer.name("amount")
        longAdapter.toJson(writer, value_.amount)
        writer.name("quantity")
        intAdapter.toJson(writer, value_.quantity)
        writer.name("product_name")
        nullableStringAdapter.toJson(writer, value_.product_name)
        writer.name("fulfillment_method")
        nullableStringAdapter.toJson(writer, value_.fulfillment_method)
        writer.name("variant_id")
        nullableLongAdapter.toJson(writer, value_.variant_id)
        writer.name("option_values")
        nullableMapOfStringStringAdapter.toJson(writer, value_.option_values)
        writer.name("unit_price")
        longAdapter.toJson(writer, value_.unit_price)
        writer.name("subtotal")
        longAdapter.toJson(writer, value_.subtotal)
        writer.name("tax_amount")
        longAdapter.toJson(writer, value_.tax_amount)
        writer.name("delivery_fee")
        longAdapter.toJson(writer, value_.delivery_fee)
        writer.name("total")
        longAdapter.toJson(writer, value_.total)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.created_at)
        writer.name("cancellation_request")
        // Nested objects are written through their own adapters as nested JSON objects.
        nullableApiCancellationRequestAdapter.toJson(writer, value_.cancellation_request)
        writer.name("shipping")
        nullableApiOrderShippingAdapter.toJson(writer, value_.shipping)
        writer.name("zero_rated")
        booleanAdapter.toJson(writer, value_.zero_rated)
        writer.name("service_charge")
        longAdapter.toJson(writer, value_.service_charge)
        // Closes the object opened by `beginObject`; the two calls must stay paired.
        writer.endObject()
    }
}
