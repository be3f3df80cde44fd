/*
 * Converts a JSON object with one "status" key to and from PushTokenResponse through Moshi's
 * String adapter, and skips any other key. fromJson records in a bit mask whether status appeared.
 * If it did, the plain constructor is called; otherwise a reflective constructor takes the mask so
 * the class applies its own default. That constructor is looked up the first time it is needed and
 * kept in constructorRef for later calls.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PushTokenResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PushTokenResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  @Volatile
  private var constructorRef: Constructor<PushTokenResponse>? = null

  /**
   * Capacity 39 is the exact length of "GeneratedJsonAdapter(PushTokenResponse)": 21 + 17 + 1.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PushTokenResponse").append(')') }

  override fun fromJson(reader: JsonReader): PushTokenResponse {
    var status: String? = null
    // Bit 0 tracks status. All bits start set, and reading the key clears bit 0 even for a JSON
    // null, so an explicit null replaces the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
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
    if (mask0 == 0xfffffffe.toInt()) {
      // Every parameter with a default was present
      return PushTokenResponse(
          status = status
      )
    }
    val localConstructor: Constructor<PushTokenResponse> = this.constructorRef ?:
        PushTokenResponse::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        status,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: PushTokenResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}
