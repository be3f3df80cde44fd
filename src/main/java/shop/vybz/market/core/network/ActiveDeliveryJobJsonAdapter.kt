/*
 * Converts ActiveDeliveryJob to and from JSON through Moshi. fromJson walks the object and reads
 * each known key with a shared String, Long or nullable adapter. It rejects explicit nulls for the
 * four non-null fields and marks each present key in a seven-bit mask. The mask then picks either
 * the plain constructor or a cached defaults constructor that fills absent fields with their
 * declared defaults. toJson writes all seven keys in a fixed order.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ActiveDeliveryJobJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActiveDeliveryJob>() {
  /**
   * The positions here are the indexes matched in fromJson, so reordering the names would route
   * values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "transaction_id", "status",
      "drop_mode", "vendor_id", "rider_name", "last_customer_at")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
      "transaction_id")

  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "vendor_id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "rider_name")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ActiveDeliveryJob").append(')') }

  override fun fromJson(reader: JsonReader): ActiveDeliveryJob {
    // id starts at 0L instead of null because the defaults constructor takes a primitive long.
    // When the key is absent, this placeholder is ignored in favour of the declared default.
    var id: Long? = 0L
    var transaction_id: String? = null
    var status: String? = null
    var drop_mode: String? = null
    var vendor_id: Long? = null
    var rider_name: String? = null
    var last_customer_at: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a non-null field throws here rather than falling back to the default;
          // only a missing key gets the default.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          transaction_id = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("transaction_id", "transaction_id", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          status = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("status", "status", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          drop_mode = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("drop_mode", "drop_mode", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // Nullable fields accept an explicit null and still clear their bit, so an explicit null
          // and an absent key both end up null.
          vendor_id = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          rider_name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          last_customer_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has the low seven bits cleared, meaning all seven keys were read. The casts hold
    // because each non-null field was null-checked when it was read.
    return if (mask0 == 0xffffff80.toInt()) {
      @Suppress("UNCHECKED_CAST")
      ActiveDeliveryJob(
        id = id as Long,
        transaction_id = transaction_id as String,
        status = status as String,
        drop_mode = drop_mode as String,
        vendor_id = vendor_id,
        rider_name = rider_name,
        last_customer_at = last_customer_at,
      )
    } else {
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<ActiveDeliveryJob> = this.constructorRef ?:
          ActiveDeliveryJob::class.java.getDeclaredConstructor(
          Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          Long::class.javaObjectType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Missing fields are passed as null, or 0L for id, along with mask0. For example, a body
      // with only id and transaction_id gives 0xfffffffc, so status becomes "dispatched",
      // drop_mode becomes "pin" and the last three fields stay null.
      localConstructor.newInstance(
        id,
        transaction_id,
        status,
        drop_mode,
        vendor_id,
        rider_name,
        last_customer_at,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ActiveDeliveryJob?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)

    writer.name("transaction_id")
    stringAdapter.toJson(writer, value_.transaction_id)

    writer.name("status")
    stringAdapter.toJson(writer, value_.status)

    writer.name("drop_mode")
    stringAdapter.toJson(writer, value_.drop_mode)

    writer.name("vendor_id")
    nullableLongAdapter.toJson(writer, value_.vendor_id)

    writer.name("rider_name")
    nullableStringAdapter.toJson(writer, value_.rider_name)

    writer.name("last_customer_at")
    nullableStringAdapter.toJson(writer, value_.last_customer_at)

    writer.endObject()
  }

  @Volatile
  private var constructorRef: Constructor<ActiveDeliveryJob>? = null
}
