/*
 * Maps JSON objects to CheckoutResponse and back for Moshi. Both fields have defaults, so fromJson
 * tracks which keys were present in a two-bit mask and uses the plain constructor only when both
 * appeared. Otherwise it calls a defaults constructor found by reflection and cached in
 * constructorRef.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class CheckoutResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CheckoutResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("checkout_url",
      "transaction_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "checkout_url")

  @Volatile
  private var constructorRef: Constructor<CheckoutResponse>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("CheckoutResponse").append(')') }

  override fun fromJson(reader: JsonReader): CheckoutResponse {
    reader.beginObject()
    var checkoutUrl: String? = null
    var transactionId: String? = null
    // Each cleared bit marks a defaulted parameter that was read from the JSON.
    var mask = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // These fields are non-null, so an explicit JSON null throws even though the key itself
          // may be omitted.
          checkoutUrl = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("checkout_url", "checkout_url", reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          transactionId = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("transaction_id", "transaction_id", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has bits 0 and 1 clear, meaning both keys were read, so the casts cannot fail.
    // Example: only checkout_url gives 0xfffffffe, so the else branch runs and transaction_id
    // takes its declared default.
    if (mask == 0xfffffffc.toInt()) {
      // All parameters with reflection defaults are non-null
      return CheckoutResponse(
        checkout_url = checkoutUrl as String,
        transaction_id = transactionId as String
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          CheckoutResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // The constructor fills each parameter whose mask bit is still set with its default, and the
      // null is the marker argument.
      return localConstructor.newInstance(checkoutUrl, transactionId, mask, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: CheckoutResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("checkout_url")
    stringAdapter.toJson(writer, value_.checkout_url)
    writer.name("transaction_id")
    stringAdapter.toJson(writer, value_.transaction_id)
    writer.endObject()
  }
}
