/*
 * Converts ReorderSubscription to and from a JSON object whose keys match its properties, using
 * one Moshi adapter per value type. fromJson reads keys in any order into locals, ignores unknown
 * ones, and clears one bit of mask0 for each property found, bit i for the i-th constructor
 * parameter. When all seven are present, the public constructor is called directly. Otherwise a
 * reflective constructor, cached in constructorRef, receives the values plus the mask and uses the
 * class default for every bit still set. toJson writes all seven keys in declaration order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReorderSubscriptionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ReorderSubscription>() {
  /**
   * selectName returns a key's index in this list, which is also its bit in mask0, or -1 for any
   * name not listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "product_id", "status",
      "frequency_days", "next_remind_at", "created_at", "product")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "frequency_days")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "next_remind_at")

  private val nullableSavedItemProductAdapter: JsonAdapter<SavedItemProduct?> =
      moshi.adapter(SavedItemProduct::class.java, emptySet(), "product")

  @Volatile
  private var constructorRef: Constructor<ReorderSubscription>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("ReorderSubscription").append(')') }

  override fun fromJson(reader: JsonReader): ReorderSubscription {
    // These initial values reach the constructor only when the key is absent, and then the key's
    // set bit makes the class use its own default instead.
    var id: Long? = 0L
    var product_id: Long? = 0L
    var status: String? = null
    var frequency_days: Int? = 0
    var next_remind_at: String? = null
    var created_at: String? = null
    var product: SavedItemProduct? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a non-null property throws rather than falling back to the default,
          // and a repeated key overwrites the earlier value.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          product_id = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("product_id", "product_id", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          frequency_days = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("frequency_days", "frequency_days", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          next_remind_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          created_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          product = nullableSavedItemProductAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 0 to 6 gives 0xffffff80. For example, reading only id and status clears bits 0
    // and 2 and leaves 0xfffffffa, so the reflective path takes product_id, frequency_days and the
    // rest from the class defaults.
    if (mask0 == 0xffffff80.toInt()) {
      // Every parameter with a default was present
      return ReorderSubscription(id!!, product_id!!, status!!, frequency_days!!, next_remind_at,
          created_at, product)
    }
    // Two threads can both find the volatile field empty; each then looks up the same constructor
    // and stores it, and either stored result serves later calls.
    val localConstructor: Constructor<ReorderSubscription> = this.constructorRef ?:
        ReorderSubscription::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
        String::class.java, String::class.java, SavedItemProduct::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        id,
        product_id,
        status,
        frequency_days,
        next_remind_at,
        created_at,
        product,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ReorderSubscription?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("product_id")
    longAdapter.toJson(writer, value_.product_id)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("frequency_days")
    intAdapter.toJson(writer, value_.frequency_days)
    writer.name("next_remind_at")
    nullableStringAdapter.toJson(writer, value_.next_remind_at)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.created_at)
    writer.name("product")
    nullableSavedItemProductAdapter.toJson(writer, value_.product)
    writer.endObject()
  }
}
