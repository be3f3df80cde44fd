/*
 * Converts ReviewBody to and from JSON with the keys rating, title and content, and skips unknown
 * keys. rating has no default, so it gets no mask bit, and if it is absent both construction paths
 * throw a missing-property error. title and content clear bits 1 and 2 when present. With both
 * present the plain constructor runs; otherwise a cached reflective constructor receives the mask.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReviewBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ReviewBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("rating", "title", "content")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "rating")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  @Volatile
  private var constructorRef: Constructor<ReviewBody>? = null

  /**
   * Capacity 32 equals the length of "GeneratedJsonAdapter(ReviewBody)".
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ReviewBody").append(')') }

  override fun fromJson(reader: JsonReader): ReviewBody {
    var rating: Int? = null
    var title: String? = null
    var content: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null rating throws here, while an absent rating is caught only after the object
        // ends.
        0 -> {
          rating = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rating", "rating",
              reader)
        }
        1 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          content = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 has bits 1 and 2 cleared. For example, if only title is present, the mask stays
    // 0xfffffffd, so the reflective path runs and the class supplies the default for content.
    if (mask0 == 0xfffffff9.toInt()) {
      // Every parameter with a default was present
      return ReviewBody(
          rating = rating ?: throw Util.missingProperty("rating", "rating", reader),
          title = title,
          content = content
      )
    }
    val localConstructor: Constructor<ReviewBody> = this.constructorRef ?:
        ReviewBody::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        rating ?: throw Util.missingProperty("rating", "rating", reader),
        title,
        content,
        mask0,
        null
    )
  }

  /**
   * A null value throws here; wrapping the adapter with nullSafe() lets nullable ReviewBody values
   * be written.
   */
  override fun toJson(writer: JsonWriter, value_: ReviewBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rating")
    intAdapter.toJson(writer, value_.rating)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("content")
    nullableStringAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}
