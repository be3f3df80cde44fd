/*
 * Converts CartLine values to and from JSON objects with Moshi. fromJson reads each known key into
 * a local variable and skips unknown keys. It then builds the object in one of two ways: through
 * the primary constructor when every defaulted field was present, or else through a reflected
 * constructor that takes a bit mask so that CartLine's own defaults fill the gaps. toJson writes
 * each property under the same key names, in the same order as the option list. The reflected
 * constructor is looked up once and cached in a volatile field that all calls share.
 */
package shop.vybz.market.core.cart

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [CartLine]. Parameters with defaults that are missing from the JSON are
 * filled in through the synthetic defaults constructor.
 */
class CartLineJsonAdapter(moshi: Moshi) : JsonAdapter<CartLine>() {

    /**
     * selectName returns a position in this list, and the when branches in fromJson and the mask
     * bits both depend on that position. Key i clears bit i, which is also parameter i of the
     * constructor. Inserting or reordering a name shifts all three.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "productId",
        "name",
        "image",
        "optionKey",
        "optionValues",
        "variantId",
        "portion",
        "priceOption",
        "alternateLabel",
        "unitPrice",
        "basePrice",
        "halfPriceAvailable",
        "vendorId",
        "vendorName",
        "vendorWindowShopper",
        "zeroRated",
        "taxIncluded",
        "stockCount",
        "pricingUnit",
        "vendorWhatsapp",
        "quantity",
    )

    /**
     * Each adapter is shared by every field of its type, so longAdapter also reads and writes
     * unitPrice and basePrice. The name passed is just the first field that uses it.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "productId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "image")
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
        emptySet(),
        "optionValues",
    )
    /**
     * The boxed Long type lets a JSON null come back as null for variantId and vendorId. The
     * primitive longAdapter is only used for fields that must not be null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "variantId")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "halfPriceAvailable")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "stockCount")

    override fun toString(): String = "GeneratedJsonAdapter(CartLine)"

    /**
     * Written on the first call that needs the defaults constructor and read by later calls.
     * Concurrent first calls may each look it up and store one; either result works.
     */
    @Volatile
    private var constructorRef: Constructor<CartLine>? = null

    override fun fromJson(reader: JsonReader): CartLine {
        var productId: Long? = null
        var name: String? = null
        var image: String? = null
        var optionKey: String? = null
        var optionValues: Map<String, String>? = null
        var variantId: Long? = null
        var portion: String? = null
        var priceOption: String? = null
        var alternateLabel: String? = null
        var unitPrice: Long? = null
        var basePrice: Long? = null
        // For absent fields, the false and 0 starting values are only placeholders. If the key
        // never appears its mask bit stays set, and on the reflected path CartLine's default is
        // used instead.
        var halfPriceAvailable: Boolean = false
        var vendorId: Long? = null
        var vendorName: String? = null
        var vendorWindowShopper: Boolean = false
        var zeroRated: Boolean = false
        var taxIncluded: Boolean = false
        var stockCount: Int = 0
        var pricingUnit: String? = null
        var vendorWhatsapp: String? = null
        var quantity: Int = 0
        // A set bit marks a defaulted parameter that was absent from the JSON.
        var mask0 = -1

        // mask0 starts at -1, with every bit set. Each defaulted key that is read clears its own
        // bit, so any bit left set marks a parameter to default.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed by name and value, so extra fields in the JSON do
                    // not fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // productId is required and has no mask bit. A JSON null throws here, while a
                    // missing key is caught only after the loop by missingProperty.
                    productId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId", "productId", reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                }
                2 -> {
                    image = nullableStringAdapter.fromJson(reader)
                    // 0xFFFFFFFB has every bit set except bit 2. An explicit JSON null still
                    // counts as present, so image becomes null rather than its default.
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    optionKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    optionValues = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    variantId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    // portion has a default but is non-null. A JSON null throws, while an absent
                    // key leaves bit 6 set for the default.
                    portion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("portion", "portion", reader)
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    priceOption = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    alternateLabel = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFEFF.toInt()
                }
                9 -> {
                    unitPrice = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unitPrice", "unitPrice", reader)
                }
                10 -> {
                    basePrice = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("basePrice", "basePrice", reader)
                }
                11 -> {
                    halfPriceAvailable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("halfPriceAvailable", "halfPriceAvailable", reader)
                    mask0 = mask0 and 0xFFFFF7FF.toInt()
                }
                12 -> {
                    vendorId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFEFFF.toInt()
                }
                13 -> {
                    vendorName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFDFFF.toInt()
                }
                14 -> {
                    vendorWindowShopper = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vendorWindowShopper", "vendorWindowShopper", reader)
                    mask0 = mask0 and 0xFFFFBFFF.toInt()
                }
                15 -> {
                    zeroRated = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zeroRated", "zeroRated", reader)
                    // -0x8001 is all ones except bit 15, the same form as the hex masks above.
                    mask0 = mask0 and -0x8001
                }
                16 -> {
                    taxIncluded = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taxIncluded", "taxIncluded", reader)
                    mask0 = mask0 and -0x10001
                }
                17 -> {
                    stockCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stockCount", "stockCount", reader)
                    mask0 = mask0 and -0x20001
                }
                18 -> {
                    pricingUnit = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -0x40001
                }
                19 -> {
                    vendorWhatsapp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -0x80001
                }
                20 -> {
                    quantity = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quantity", "quantity", reader)
                    mask0 = mask0 and -0x100001
                }
            }
        }
        reader.endObject()

        // Every defaulted parameter was present, so the primary constructor can be used.
        if (mask0 == 0xFFE00603.toInt()) {
            // 0xFFE00603 keeps bits 0, 1, 9 and 10 (the required productId, name, unitPrice and
            // basePrice, which are never cleared) and bits 21 to 31 (no parameter). Equality
            // therefore means all 17 defaulted bits were cleared. In that case portion was
            // assigned a non-null value, so the cast holds.
            return CartLine(
                productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                image = image,
                optionKey = optionKey,
                optionValues = optionValues,
                variantId = variantId,
                portion = portion as String,
                priceOption = priceOption,
                alternateLabel = alternateLabel,
                unitPrice = unitPrice ?: throw Util.missingProperty("unitPrice", "unitPrice", reader),
                basePrice = basePrice ?: throw Util.missingProperty("basePrice", "basePrice", reader),
                halfPriceAvailable = halfPriceAvailable,
                vendorId = vendorId,
                vendorName = vendorName,
                vendorWindowShopper = vendorWindowShopper,
                zeroRated = zeroRated,
                taxIncluded = taxIncluded,
                stockCount = stockCount,
                pricingUnit = pricingUnit,
                vendorWhatsapp = vendorWhatsapp,
                quantity = quantity,
            )
        }

        // Reading the volatile field once into a local avoids a second read between the null check
        // and the use.
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // The types must match the synthetic constructor exactly, or the lookup throws
            // NoSuchMethodException. They are the 21 declared parameter types, with a primitive
            // long for productId and boxed Long for variantId and vendorId, followed by one Int
            // mask and the marker type. One Int can cover up to 32 parameters.
            localConstructor = CartLine::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                Map::class.java, Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
                Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Long::class.javaObjectType,
                String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        }

        // Required fields are checked first, so a missing productId, name, unitPrice or basePrice
        // throws before construction. For each bit still set in mask0, the constructor ignores the
        // value passed and computes the default. For example, JSON holding only the four required
        // keys leaves mask0 at -1, and all 17 defaults are applied. The trailing null fills the
        // marker slot.
        return localConstructor.newInstance(
            productId ?: throw Util.missingProperty("productId", "productId", reader),
            name ?: throw Util.missingProperty("name", "name", reader),
            image,
            optionKey,
            optionValues,
            variantId,
            portion,
            priceOption,
            alternateLabel,
            unitPrice ?: throw Util.missingProperty("unitPrice", "unitPrice", reader),
            basePrice ?: throw Util.missingProperty("basePrice", "basePrice", reader),
            halfPriceAvailable,
            vendorId,
            vendorName,
            vendorWindowShopper,
            zeroRated,
            taxIncluded,
            stockCount,
            pricingUnit,
            vendorWhatsapp,
            quantity,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: CartLine?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The key strings must stay equal to the entries in options, or a written line will not
        // read back into the same fields.
        writer.beginObject()
        // Each property is written through the same adapter fromJson reads it with, so null-valued
        // nullable fields go through the nullable adapters, and non-null fields use the non-null
        // ones.
        writer.name("productId"); longAdapter.toJson(writer, value_.productId)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("image"); nullableStringAdapter.toJson(writer, value_.image)
        writer.name("optionKey"); nullableStringAdapter.toJson(writer, value_.optionKey)
        writer.name("optionValues"); nullableMapOfStringStringAdapter.toJson(writer, value_.optionValues)
        writer.name("variantId"); nullableLongAdapter.toJson(writer, value_.variantId)
        writer.name("portion"); stringAdapter.toJson(writer, value_.portion)
        writer.name("priceOption"); nullableStringAdapter.toJson(writer, value_.priceOption)
        writer.name("alternateLabel"); nullableStringAdapter.toJson(writer, value_.alternateLabel)
        writer.name("unitPrice"); longAdapter.toJson(writer, value_.unitPrice)
        writer.name("basePrice"); longAdapter.toJson(writer, value_.basePrice)
        writer.name("halfPriceAvailable"); booleanAdapter.toJson(writer, value_.halfPriceAvailable)
        writer.name("vendorId"); nullableLongAdapter.toJson(writer, value_.vendorId)
        writer.name("vendorName"); nullableStringAdapter.toJson(writer, value_.vendorName)
        writer.name("vendorWindowShopper"); booleanAdapter.toJson(writer, value_.vendorWindowShopper)
        writer.name("zeroRated"); booleanAdapter.toJson(writer, value_.zeroRated)
        writer.name("taxIncluded"); booleanAdapter.toJson(writer, value_.taxIncluded)
        writer.name("stockCount"); intAdapter.toJson(writer, value_.stockCount)
        writer.name("pricingUnit"); nullableStringAdapter.toJson(writer, value_.pricingUnit)
        writer.name("vendorWhatsapp"); nullableStringAdapter.toJson(writer, value_.vendorWhatsapp)
        writer.name("quantity"); intAdapter.toJson(writer, value_.quantity)
        // Closes the object opened above; every property is written between these two calls.
        writer.endObject()
    }
}
