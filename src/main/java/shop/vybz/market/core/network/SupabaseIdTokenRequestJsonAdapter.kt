/*
 * Converts SupabaseIdTokenRequest to and from JSON with the keys provider and id_token, using one
 * String adapter from Moshi for both. Reading skips unknown keys and throws on a null value. It
 * also throws a missing-property error after the object closes if id_token never appeared. A bit
 * mask tracks whether provider was given: if so the plain constructor runs, otherwise a cached
 * reflective constructor fills in the default provider.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupabaseIdTokenRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SupabaseIdTokenRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("provider", "id_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "provider")

  @Volatile
  private var constructorRef: Constructor<SupabaseIdTokenRequest>? = null

  override fun fromJson(reader: JsonReader): SupabaseIdTokenRequest {
    var provider: String? = null
    var idToken: String? = null
    // Bit 0 belongs to provider, the only parameter with a default; id_token needs no bit because
    // it is required.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
              "provider", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> idToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id_token",
            "id_token", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Given only id_token, the mask stays -1 and the else branch yields provider google.
    return if (mask0 == 0xfffffffe.toInt()) {
      SupabaseIdTokenRequest(
        provider = provider as String,
        id_token = idToken ?: throw Util.missingProperty("id_token", "id_token", reader)
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SupabaseIdTokenRequest> = this.constructorRef ?: SupabaseIdTokenRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing mask and null marker fill the default-argument constructor's two extra
      // parameters.
      localConstructor.newInstance(
          provider,
          idToken ?: throw Util.missingProperty("id_token", "id_token", reader),
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: SupabaseIdTokenRequest?) {
    // A null value throws here; callers that need null output must wrap the adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("id_token")
    stringAdapter.toJson(writer, value_.id_token)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("SupabaseIdTokenRequest").append(')') }
}
