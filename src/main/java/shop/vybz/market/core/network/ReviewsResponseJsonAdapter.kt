/*
 * Reads and writes ReviewsResponse as a JSON object with the keys reviews, summary and has_more.
 * Each value goes through an adapter obtained from the supplied Moshi. fromJson records in a bit
 * mask which keys appeared. It then calls the plain constructor when all three are present, or a
 * cached reflective constructor that fills any absent field from its Kotlin default.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ReviewsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ReviewsResponse>() {
  /**
   * The position in this list is the index that selectName returns, so the when branches 0, 1 and
   * 2 in fromJson must keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("reviews", "summary", "has_more")

  private val listOfApiReviewAdapter: JsonAdapter<List<ApiReview>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiReview::class.java),
      emptySet(), "reviews")

  private val reviewsSummaryAdapter: JsonAdapter<ReviewsSummary> =
      moshi.adapter(ReviewsSummary::class.java, emptySet(), "summary")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "has_more")

  /**
   * The constructor is looked up on the first partial object and then reused. Volatile makes a
   * stored constructor visible to other threads, and a race on first use only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ReviewsResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(ReviewsResponse)"

  override fun fromJson(reader: JsonReader): ReviewsResponse {
    var reviews: List<ApiReview>? = null
    var summary: ReviewsSummary? = null
    var has_more: Boolean? = false
    // Each set bit means a field is still absent: bit 0 is reviews, bit 1 is summary and bit 2 is
    // has_more. Starting at -1 sets every bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws here instead of falling back to the default.
          reviews = listOfApiReviewAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("reviews", "reviews", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          summary = reviewsSummaryAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("summary", "summary", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          has_more = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("has_more", "has_more", reader)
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
    // 0xfffffff8 is -1 with its low three bits cleared, meaning all three keys appeared.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters present - invoke the constructor
      return ReviewsResponse(
        reviews = reviews!!,
        summary = summary!!,
        has_more = has_more!!
      )
    } else {
      // At least one parameter is absent - call the reflective constructor
      val localConstructor = this.constructorRef ?:
          ReviewsResponse::class.java.getDeclaredConstructor(
          List::class.java, ReviewsSummary::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // Set bits make the constructor use the defaults. For example, if only reviews is present,
      // mask0 is 0xfffffffe, so summary becomes ReviewsSummary(0.0, 0) and has_more becomes false.
      // The null passed for an absent field is ignored.
      return localConstructor.newInstance(
        reviews,
        summary,
        has_more,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ReviewsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three keys are always written, even when they hold default values.
    writer.beginObject()
    writer.name("reviews")
    listOfApiReviewAdapter.toJson(writer, value_.reviews)
    writer.name("summary")
    reviewsSummaryAdapter.toJson(writer, value_.summary)
    writer.name("has_more")
    booleanAdapter.toJson(writer, value_.has_more)
    writer.endObject()
  }
}
