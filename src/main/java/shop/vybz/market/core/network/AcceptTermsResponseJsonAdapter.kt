/*
 * Converts AcceptTermsResponse to and from JSON through Moshi. fromJson reads keys in any order
 * and records which ones were present in a bit mask. It then calls either the plain constructor or
 * a Kotlin defaults constructor found by reflection. toJson writes both keys back through the
 * per-field adapters held as fields.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AcceptTermsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AcceptTermsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message", "user")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
      "message")

  private val nullableProfileAdapter: JsonAdapter<Profile?> = moshi.adapter<Profile?>(Profile::class.java, emptySet(),
      "user")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("AcceptTermsResponse").append(')') }

  override fun fromJson(reader: JsonReader): AcceptTermsResponse {
    var message: String? = null
    var user: Profile? = null
    // Every bit starts set, and reading a key clears its bit: bit 0 for message, bit 1 for user. A
    // set bit therefore means the key was absent. A repeated key overwrites the value and clears
    // the same bit again.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          user = nullableProfileAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits cleared means both keys were present, so the plain constructor is enough. If only
    // message arrived, mask0 is 0xfffffffe and the else branch runs. There, the still-set bit 1
    // tells the defaults constructor to give user its declared default.
    return if (mask0 == 0xfffffffc.toInt()) {
      @Suppress("UNCHECKED_CAST")
      AcceptTermsResponse(
        message = message,
        user = user,
      )
    } else {
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<AcceptTermsResponse> = this.constructorRef ?:
          AcceptTermsResponse::class.java.getDeclaredConstructor(String::class.java,
          Profile::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
        message,
        user,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AcceptTermsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)

    writer.name("user")
    nullableProfileAdapter.toJson(writer, value_.user)

    writer.endObject()
  }

  @Volatile
  private var constructorRef: Constructor<AcceptTermsResponse>? = null
}
