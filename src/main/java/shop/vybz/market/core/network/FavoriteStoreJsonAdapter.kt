/*
 * Converts FavoriteStore to and from a JSON object with the keys id, vendor_id, created_at and
 * vendor, using one adapter per value type. fromJson clears one mask bit for each key it sees and
 * builds the object directly when all four keys appear. Otherwise it passes the mask to the
 * defaults constructor, which it looks up by reflection and caches in constructorRef. toJson hands
 * every property to its adapter in the same key order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FavoriteStoreJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FavoriteStore>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "vendor_id", "created_at",
      "vendor")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "created_at")

  private val nullableApiFavoriteVendorAdapter: JsonAdapter<ApiFavoriteVendor?> =
      moshi.adapter(ApiFavoriteVendor::class.java, emptySet(), "vendor")

  @Volatile
  private var constructorRef: Constructor<FavoriteStore>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("FavoriteStore").append(')')
  }

  public override fun fromJson(reader: JsonReader): FavoriteStore? {
    // These starting values only give the variables a value; for an absent key the mask, not this
    // 0 or null, decides what the object receives.
    var id: Long = 0L
    var vendor_id: Long = 0L
    var created_at: String? = null
    var vendor: ApiFavoriteVendor? = null
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // id and vendor_id throw on an explicit JSON null because the properties are non-null
        // Long, while created_at and vendor accept null and store it.
        0 -> {
            // id
            id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
            mask = mask and 0x00000001.inv()
        }
        1 -> {
            // vendor_id
            vendor_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vendor_id",
                "vendor_id", reader)
            mask = mask and 0x00000002.inv()
        }
        2 -> {
            // created_at
            created_at = nullableStringAdapter.fromJson(reader)
            // The bit is cleared even when the value is an explicit null, so a null that is
            // present counts as supplied rather than defaulted.
            mask = mask and 0x00000004.inv()
        }
        3 -> {
            // vendor
            vendor = nullableApiFavoriteVendorAdapter.fromJson(reader)
            mask = mask and 0x00000008.inv()
        }
        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The low four bits cleared means all keys were read; a payload with only id and vendor leaves
    // 0xfffffff6 and goes to the reflective branch.
    if (mask == 0xfffffff0.toInt()) {
      return FavoriteStore(
        id = id,
        vendor_id = vendor_id,
        created_at = created_at,
        vendor = vendor,
      )
    } else {
      val localConstructor: Constructor<FavoriteStore>? = this.constructorRef
      // The two primitive longs, followed by the Int mask and the marker, match the defaults
      // constructor; the final null fills the marker slot.
      return (localConstructor ?: FavoriteStore::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, String::class.java, ApiFavoriteVendor::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }).newInstance(id, vendor_id, created_at, vendor, mask, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: FavoriteStore?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("vendor_id")
    longAdapter.toJson(writer, value_.vendor_id)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.created_at)
    writer.name("vendor")
    nullableApiFavoriteVendorAdapter.toJson(writer, value_.vendor)
    writer.endObject()
  }
}
