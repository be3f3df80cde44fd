/*
 * Converts between JSON objects and ApiMenuOptions using the keys serve_with and sides. fromJson
 * clears one mask bit per key it reads. It builds the value with the normal constructor when both
 * keys appear. Otherwise a cached reflected constructor lets a missing list take its empty
 * default. toJson always writes both lists.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMenuOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<ApiMenuOptions>() {
    private val options: JsonReader.Options = JsonReader.Options.of("serve_with", "sides")

    /**
     * One list adapter parses both serve_with and sides, because they share the element type
     * ApiDishOption.
     */
    private val listOfApiDishOptionAdapter: JsonAdapter<List<ApiDishOption>> =
        moshi.adapter<List<ApiDishOption>>(Types.newParameterizedType(List::class.java,
        ApiDishOption::class.java), emptySet(), "serve_with")

    @Volatile
    private var constructorRef: Constructor<ApiMenuOptions>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ApiMenuOptions").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiMenuOptions {
        var serve_with: List<ApiDishOption>? = null
        var sides: List<ApiDishOption>? = null

        // Bit 0 stands for serve_with and bit 1 for sides; a bit that is still set means the key
        // never appeared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null list is an error, not an empty list.
                    serve_with = listOfApiDishOptionAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("serve_with", "serve_with", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    sides = listOfApiDishOptionAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("sides", "sides", reader)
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
        // 0xfffffffc clears only bits 0 and 1, so it matches only when both keys were present;
        // this is why the casts below cannot see null.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, we can use the Kotlin constructor.
            return ApiMenuOptions(
                serve_with = serve_with as List<ApiDishOption>,
                sides = sides as List<ApiDishOption>
            )
        }
        // Some parameters with defaults are absent, so use the synthetic constructor that
        // takes the presence mask and a DefaultConstructorMarker as its last parameters.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<ApiMenuOptions> = this.constructorRef ?:
                ApiMenuOptions::class.java.getDeclaredConstructor(List::class.java, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // Example: {"sides":[]} leaves bit 0 set, giving mask 0xfffffffe, so serve_with receives
        // its empty-list default while sides keeps the parsed list.
        return localConstructor.newInstance(
            serve_with,
            sides,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiMenuOptions?) {
        // Both keys are written, even when a list is empty.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("serve_with")
        listOfApiDishOptionAdapter.toJson(writer, value_.serve_with)

        writer.name("sides")
        listOfApiDishOptionAdapter.toJson(writer, value_.sides)

        writer.endObject()
    }
}
