/*
 * Converts SignUpMetaData to and from a JSON object with the keys name and role through Moshi.
 * Reading stores each known key in a local, skips unknown keys, and records in a bit mask which
 * defaulted parameters appeared. That mask then picks either the plain constructor or a cached
 * reflective one that fills in defaults. Writing always emits both keys.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SignUpMetaDataJsonAdapter(moshi: Moshi) : JsonAdapter<SignUpMetaData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "role")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  @Volatile
  private var constructorRef: Constructor<SignUpMetaData>? = null

  override fun fromJson(reader: JsonReader): SignUpMetaData {
    var name: String? = null
    var role: String? = null
    // Every bit starts set, meaning each defaulted parameter is missing; bit 1 belongs to role,
    // the second constructor parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> {
          role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal only when role was read, so every value is known and the plain constructor runs; for
    // {"name":"Ana"} the mask stays -1 and the else branch lets role default to customer.
    return if (mask0 == 0xfffffffd.toInt()) {
      SignUpMetaData(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        role = role as String
      )
    } else {
      // The default-argument constructor takes the mask, where a set bit selects that parameter's
      // default; the lookup is stored in the volatile field so later calls reuse it.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SignUpMetaData> = this.constructorRef ?: SignUpMetaData::class.java.getDeclaredConstructor(String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          role,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: SignUpMetaData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("role")
    stringAdapter.toJson(writer, value_.role)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SignUpMetaData").append(')') }
}
