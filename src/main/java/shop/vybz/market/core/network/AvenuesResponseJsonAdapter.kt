/*
 * Converts AvenuesResponse to and from a JSON object whose one known key is "avenues", handing
 * each list element to the ApiAvenue adapter that Moshi supplies. fromJson reads the key into a
 * local and records in a bit mask whether it was seen. Depending on the mask, it calls the plain
 * constructor or a reflective one that fills in Kotlin defaults. toJson always writes the key,
 * even for an empty list.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AvenuesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AvenuesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("avenues")

  private val listOfApiAvenueAdapter: JsonAdapter<List<ApiAvenue>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiAvenue::class.java),
      emptySet(), "avenues")

  @Volatile
  private var constructorRef: Constructor<AvenuesResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(AvenuesResponse)"

  override fun fromJson(reader: JsonReader): AvenuesResponse {
    var avenues: List<ApiAvenue>? = null
    // Bit 0 stands for avenues; it stays set, and -1 stays -1, while the key has not been read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws here instead of falling back to the empty default.
          avenues = listOfApiAvenueAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("avenues", "avenues", reader)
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
    // Example: {"avenues":[]} clears bit 0, so mask0 is -2 and this branch runs. {} leaves mask0
    // at -1, so the reflective path runs and the still-set bit makes avenues become emptyList().
    if (mask0 == 0xfffffffe.toInt()) {
      return AvenuesResponse(
          avenues = avenues!!
      )
    } else {
      // The lookup is cached in the volatile field; threads racing here only repeat the same
      // lookup.
      val localConstructor: Constructor<AvenuesResponse> = this.constructorRef ?:
          AvenuesResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          avenues,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AvenuesResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("avenues")
    listOfApiAvenueAdapter.toJson(writer, value.avenues)
    writer.endObject()
  }
}
