/*
 * Converts between JSON objects and CheckoutItem values for Moshi. fromJson reads keys in any
 * order into local variables and records in a bit mask which of the five optional fields were
 * present. It then builds the item with the plain constructor, or, when some were absent, with a
 * defaults constructor found by reflection and cached in constructorRef. toJson writes all seven
 * keys in a fixed order, and both directions share the nested adapters fetched once from the given
 * Moshi.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class CheckoutItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CheckoutItem>() {
  /**
   * The position of each name is the index selectName returns, so this order must match the
   * branches of the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("product_id",
      "quantity", "portion", "price_option", "alternate_label", "variant_id", "option_values")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "product_id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "quantity")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "portion")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "variant_id")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "option_values")

  /**
   * Filled on the first decode that lacks an optional key and reused afterwards; a race between
   * threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<CheckoutItem>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("CheckoutItem").append(')') }

  override fun fromJson(reader: JsonReader): CheckoutItem {
    reader.beginObject()
    var productId: Long? = null
    var quantity: Int? = null
    var portion: String? = null
    var priceOption: String? = null
    var alternateLabel: String? = null
    var variantId: Long? = null
    var optionValues: Map<String, String>? = null
    // Each cleared bit marks a defaulted parameter that was read from the JSON.
    var mask: Int = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // product_id and quantity have no mask bit: an explicit null throws here, and an absent
        // key is caught after the loop by missingProperty.
        0 -> productId = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("product_id", "product_id", reader)
        1 -> quantity = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("quantity", "quantity", reader)
        2 -> {
          portion = nullableStringAdapter.fromJson(reader)
          // Clears bit 2, the index of portion among the constructor parameters; the next branches
          // clear bits 3 to 6 the same way, and a JSON null still counts as present.
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          priceOption = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          alternateLabel = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          variantId = nullableLongAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          optionValues = nullableMapOfStringStringAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff83 has bits 2 to 6 clear, so this holds only when all five optional keys appeared.
    // Example: an object with only product_id, quantity and portion leaves mask at 0xfffffffb, so
    // the else branch runs.
    if (mask == 0xffffff83.toInt()) {
      // All parameters with defaults are set, so the constructor is called directly
      return CheckoutItem(
        product_id = productId ?: throw Util.missingProperty("product_id", "product_id", reader),
        quantity = quantity ?: throw Util.missingProperty("quantity", "quantity", reader),
        portion = portion,
        price_option = priceOption,
        alternate_label = alternateLabel,
        variant_id = variantId,
        option_values = optionValues
      )
    } else {
      // The parameter types must match CheckoutItem's parameters in order, followed by the mask
      // int and the marker, or getDeclaredConstructor throws NoSuchMethodException.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          CheckoutItem::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          Long::class.javaObjectType, Map::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker slot, and the required fields are checked before the
      // call.
      return localConstructor.newInstance(
          productId ?: throw Util.missingProperty("product_id", "product_id", reader),
          quantity ?: throw Util.missingProperty("quantity", "quantity", reader), portion, priceOption,
          alternateLabel, variantId, optionValues, mask, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: CheckoutItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_id")
    longAdapter.toJson(writer, value_.product_id)
    writer.name("quantity")
    intAdapter.toJson(writer, value_.quantity)
    writer.name("portion")
    // A null field is handed on as null, and whether its key is emitted depends on the writer's
    // serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.portion)
    writer.name("price_option")
    nullableStringAdapter.toJson(writer, value_.price_option)
    writer.name("alternate_label")
    nullableStringAdapter.toJson(writer, value_.alternate_label)
    writer.name("variant_id")
    nullableLongAdapter.toJson(writer, value_.variant_id)
    writer.name("option_values")
    nullableMapOfStringStringAdapter.toJson(writer, value_.option_values)
    writer.endObject()
  }
}
