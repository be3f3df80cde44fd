/*
 * Reads and writes SubscriptionsResponse as a JSON object whose single subscriptions key holds a
 * list of ReorderSubscription, through a list adapter obtained from Moshi. Unknown keys are
 * skipped, an explicit null list throws, and a bit mask records whether the key appeared. If it
 * did, the plain constructor is used; otherwise a cached reflective default-argument constructor
 * supplies the empty list.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubscriptionsResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<SubscriptionsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("subscriptions")

  private val listOfReorderSubscriptionAdapter: JsonAdapter<List<ReorderSubscription>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      ReorderSubscription::class.java), emptySet(), "subscriptions")

  @Volatile
  private var constructorRef: Constructor<SubscriptionsResponse>? = null

  override fun fromJson(reader: JsonReader): SubscriptionsResponse {
    var subscriptions: List<ReorderSubscription>? = null
    // Bit 0 stands for subscriptions and stays set while the key is absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          subscriptions = listOfReorderSubscriptionAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("subscriptions", "subscriptions", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {} the mask stays -1, so the else branch builds the object with an empty list rather
    // than passing null.
    return if (mask0 == 0xfffffffe.toInt()) {
      SubscriptionsResponse(
        subscriptions = subscriptions as List<ReorderSubscription>
      )
    } else {
      // The reflective constructor is looked up once and cached; concurrent first calls may each
      // perform the lookup.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SubscriptionsResponse> = this.constructorRef ?: SubscriptionsResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          subscriptions,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: SubscriptionsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The key is always written, even when the list is empty.
    writer.beginObject()
    writer.name("subscriptions")
    listOfReorderSubscriptionAdapter.toJson(writer, value_.subscriptions)
    writer.endObject()
  }

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SubscriptionsResponse").append(')') }
}
