/*
 * Turns FacetsResponse into a JSON object with the keys age_groups, genders and season_events, and
 * back again, using one string-list adapter for all three. fromJson marks each key it sees in a
 * bit mask. If all three keys appeared, it calls the plain constructor; otherwise it calls the
 * defaults-taking constructor, which it finds by reflection and keeps in constructorRef.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FacetsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FacetsResponse>() {
  /**
   * selectName returns an index into this key order, so the 0, 1 and 2 branches in fromJson depend
   * on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("age_groups", "genders",
      "season_events")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "age_groups")

  @Volatile
  private var constructorRef: Constructor<FacetsResponse>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("FacetsResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): FacetsResponse? {
    var age_groups: List<String>? = null
    var genders: List<String>? = null
    var season_events: List<String>? = null
    // All bits start set, and reading a key clears its bit, so a bit that is still set marks a
    // property left to its default.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here; only a missing key falls back to the empty list.
        0 -> {
            // age_groups
            age_groups = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("age_groups",
                "age_groups", reader)
            mask = mask and 0x00000001.inv()
        }
        1 -> {
            // genders
            genders = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genders",
                "genders", reader)
            mask = mask and 0x00000002.inv()
        }
        2 -> {
            // season_events
            season_events = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("season_events",
                "season_events", reader)
            mask = mask and 0x00000004.inv()
        }
        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This value is -1 with the low three bits cleared, meaning every key arrived; a payload with
    // only genders leaves 0xfffffffd and takes the reflective branch.
    if (mask == 0xfffffff8.toInt()) {
      return FacetsResponse(
        age_groups = age_groups!!,
        genders = genders!!,
        season_events = season_events!!,
      )
    } else {
      val localConstructor: Constructor<FacetsResponse>? = this.constructorRef
      // The trailing mask and marker select the defaults constructor, which puts empty lists in
      // place of the nulls passed for absent keys.
      return (localConstructor ?: FacetsResponse::class.java.getDeclaredConstructor(List::class.java,
          List::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }).newInstance(
          age_groups, genders, season_events, mask, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: FacetsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("age_groups")
    listOfStringAdapter.toJson(writer, value_.age_groups)
    writer.name("genders")
    listOfStringAdapter.toJson(writer, value_.genders)
    writer.name("season_events")
    listOfStringAdapter.toJson(writer, value_.season_events)
    writer.endObject()
  }
}
