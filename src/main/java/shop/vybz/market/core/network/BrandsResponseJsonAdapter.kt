/*
 * Reads and writes BrandsResponse as a JSON object with a single "brands" key holding a string
 * array. Unknown keys are skipped. After the object closes, a one-bit mask decides whether the
 * value read is passed straight to the constructor or a reflective constructor applies the
 * emptyList() default. The adapter keeps no per-call state beyond the cached constructor.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class BrandsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BrandsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("brands")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "brands")

  @Volatile
  private var constructorRef: Constructor<BrandsResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(BrandsResponse)"

  override fun fromJson(reader: JsonReader): BrandsResponse {
    var brands: List<String>? = null
    // All bits start set; bit 0 is cleared only once "brands" has been read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A literal null for brands fails rather than becoming an empty list.
          brands = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("brands",
              "brands", reader)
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
    // -2 means brands was present; for input like {"other":1} the mask stays -1 and the default
    // path below is taken.
    if (mask0 == 0xfffffffe.toInt()) {
      return BrandsResponse(
          brands = brands!!
      )
    } else {
      val localConstructor: Constructor<BrandsResponse> = this.constructorRef ?:
          BrandsResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask passed here tells the constructor to substitute the default for the missing list,
      // which is why brands may still be null.
      return localConstructor.newInstance(
          brands,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: BrandsResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("brands")
    listOfStringAdapter.toJson(writer, value.brands)
    writer.endObject()
  }
}
