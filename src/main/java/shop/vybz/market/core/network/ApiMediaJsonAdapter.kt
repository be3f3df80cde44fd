/*
 * Converts between JSON objects and ApiMedia values using the keys id, url, media_type and
 * position. fromJson clears one bit of a mask for each key it reads. If every key was present, it
 * calls the normal constructor. Otherwise it passes the mask to a reflected constructor so the
 * defaults from ApiMedia fill the gaps. toJson writes every property back.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMediaJsonAdapter(moshi: Moshi) : JsonAdapter<ApiMedia>() {
    /**
     * Indexes follow this order: 0 id, 1 url, 2 media_type, 3 position.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "url", "media_type",
        "position")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "id")

    /**
     * Shared by url and media_type, which are both plain strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "url")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
        emptySet(), "position")

    @Volatile
    private var constructorRef: Constructor<ApiMedia>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("ApiMedia").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiMedia {
        // The 0 here and in position is only a placeholder; when the key is absent, the mask tells
        // the constructor to ignore it.
        var id: Long = 0
        var url: String? = null
        var media_type: String? = null
        var position: Int = 0

        // Bit 0 tracks id, bit 1 url, bit 2 media_type and bit 3 position; a set bit means the key
        // was not read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
                            reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // A JSON null for any key fails here rather than becoming "image" or another
                    // default.
                    media_type = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("media_type", "media_type", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    position = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("position",
                            "position", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only 0xfffffff0, with bits 0 to 3 cleared, shows that all four keys were read.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, we can use the Kotlin constructor.
            return ApiMedia(
                id = id,
                url = url as String,
                media_type = media_type as String,
                position = position
            )
        }
        // Some parameters with defaults are absent, so use the synthetic constructor that
        // takes the presence mask and a DefaultConstructorMarker as its last parameters.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<ApiMedia> = this.constructorRef ?:
                ApiMedia::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // Cached for every later partial object this adapter reads.
            this.constructorRef = it
        }
        // Example: {"id":7,"url":"x"} leaves bits 2 and 3 set, so the mask is 0xfffffff3,
        // media_type becomes "image" and position becomes 0.
        return localConstructor.newInstance(
            id,
            url,
            media_type,
            position,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiMedia?) {
        // Writes all four keys even when they hold default values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)

        writer.name("url")
        stringAdapter.toJson(writer, value_.url)

        writer.name("media_type")
        stringAdapter.toJson(writer, value_.media_type)

        writer.name("position")
        intAdapter.toJson(writer, value_.position)

        writer.endObject()
    }
}
