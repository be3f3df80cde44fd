/*
 * Converts ReviewsSummary to and from a JSON object with the keys avg_rating and count, using
 * Moshi's Double and Int adapters. fromJson clears one mask bit for each key it reads. It builds
 * the object directly when both keys were present, or through a cached reflective constructor that
 * supplies zero defaults for missing keys.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ReviewsSummaryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ReviewsSummary>() {
  /**
   * This order must match the when indices 0 and 1 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("avg_rating", "count")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "avg_rating")

  private val intAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, emptySet(), "count")

  @Volatile
  private var constructorRef: Constructor<ReviewsSummary>? = null

  override fun toString(): String = "GeneratedJsonAdapter(ReviewsSummary)"

  override fun fromJson(reader: JsonReader): ReviewsSummary {
    var avg_rating: Double? = 0.0
    var count: Int? = 0
    // Bit 0 marks avg_rating as absent and bit 1 marks count as absent; both start set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for either key throws rather than defaulting to zero.
          avg_rating = doubleAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("avg_rating", "avg_rating", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          count = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("count", "count", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unrecognised keys are skipped along with their whole values, nested or not, so extra
          // fields do not fail parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has both low bits cleared, so both keys were read.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters present - invoke the constructor
      return ReviewsSummary(
        avg_rating = avg_rating!!,
        count = count!!
      )
    } else {
      // At least one parameter is absent - call the reflective constructor
      val localConstructor = this.constructorRef ?:
          ReviewsSummary::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // Example: if only "count" is present, mask0 stays 0xfffffffd, so avg_rating takes its
      // default 0.0.
      return localConstructor.newInstance(
        avg_rating,
        count,
        mask0,
        null
      )
    }
  }

  /**
   * Null input throws, so callers that need null must wrap this adapter with nullSafe. Both keys
   * are always written.
   */
  override fun toJson(writer: JsonWriter, value_: ReviewsSummary?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("avg_rating")
    doubleAdapter.toJson(writer, value_.avg_rating)
    writer.name("count")
    intAdapter.toJson(writer, value_.count)
    writer.endObject()
  }
}
