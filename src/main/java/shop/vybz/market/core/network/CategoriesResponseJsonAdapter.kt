/*
 * Converts CategoriesResponse to and from an object whose categories key holds an array of
 * ApiCategory. Each element is decoded through the adapter Moshi supplies for List<ApiCategory>.
 * fromJson records in missingMask whether categories appeared. If it did, the list goes straight
 * to the constructor. If not, a cached reflective call to the Kotlin defaults constructor lets the
 * declared empty-list default apply. Unknown keys are skipped, and a JSON null for categories
 * throws.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [CategoriesResponse], shaped like Moshi codegen output
 * for `@JsonClass(generateAdapter = true)`.
 */
class CategoriesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CategoriesResponse>() {

    @Volatile
    private var constructorRef: Constructor<CategoriesResponse>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("categories")

    /**
     * Built once per adapter from a parameterized List type, so element decoding goes to whichever
     * adapter this Moshi instance has for ApiCategory.
     */
    private val listOfApiCategoryAdapter =
        moshi.adapter<List<ApiCategory>>(
            Types.newParameterizedType(List::class.java, ApiCategory::class.java),
            emptySet(),
            "categories",
        )

    override fun fromJson(reader: JsonReader): CategoriesResponse {
        var categories: List<ApiCategory>? = null
        var missingMask = 0xFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    categories = listOfApiCategoryAdapter.fromJson(reader)
                    if (categories == null) {
                        throw Util.unexpectedNull("categories", "categories", reader)
                    }
                    missingMask = missingMask and 0x00000001.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With categories present the mask is -2. An absent key leaves -1, and the reflective call
        // passes a null placeholder with bit 0 set, so the constructor substitutes emptyList().
        return if (missingMask == -2) {
            CategoriesResponse(categories!!)
        } else {
            val localConstructor: Constructor<CategoriesResponse> = this.constructorRef
                ?: CategoriesResponse::class.java.getDeclaredConstructor(
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            localConstructor.newInstance(categories, missingMask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CategoriesResponse?) {
        // Null is rejected, so a null response must be written through nullSafe().
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        writer.beginObject()
        writer.name("categories")
        listOfApiCategoryAdapter.toJson(writer, value_.categories)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(CategoriesResponse)"
}
