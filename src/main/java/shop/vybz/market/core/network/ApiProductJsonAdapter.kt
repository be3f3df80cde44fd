/*
 * Converts ApiProduct objects to and from JSON objects with Moshi. Reading walks the object's keys
 * through a fixed option table and hands each value to a child adapter resolved from the Moshi
 * instance at construction. It records which keys were seen in two bit masks. When every key was
 * present, the product is built with its ordinary constructor; otherwise the masks go to
 * ApiProduct's defaults constructor through reflection, and that constructor is looked up once and
 * cached in a volatile field shared by all reads. Writing emits every key in the same fixed order.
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
 * All child adapters are requested in property initializers, so a type Moshi cannot adapt makes
 * construction of this adapter fail instead of the first read.
 */
public class ApiProductJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiProduct>() {
  /**
   * The position of each name is the index selectName returns, and the when branches in fromJson
   * depend on it: indexes 0 to 31 map to bits of mask0 and 32 to 35 to bits 0 to 3 of mask1. A new
   * key must be appended here, in fromJson, in the reflective parameter list and in toJson in
   * matching order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "vendor_id", "name",
      "description", "price", "stock_count", "category", "brand", "product_number", "imported",
      "imported_from", "tax_included", "zero_rated", "image_url", "image_tile", "status", "featured",
      "reviews_count", "avg_rating", "prepared_at", "ready_at", "sale_price", "sale_ends_at",
      "menu_section", "menu_days", "menu_times", "half_price", "alternate_prices", "menu_options",
      "specifications", "pricing_unit", "vendor_business_name", "vendor_window_shopper",
      "vendor_whatsapp", "variants", "media")

  /**
   * Shared by id and price; the trailing name only labels lookup errors and does not limit the
   * adapter to that key.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  /**
   * The boxed Long type makes this adapter distinct from longAdapter, so JSON null can be stored
   * for vendor_id, sale_price and half_price.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "vendor_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Shared by every optional text key, from description to vendor_whatsapp.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "description")

  /**
   * Shared by stock_count and reviews_count.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "stock_count")

  /**
   * Shared by imported, tax_included, zero_rated, featured and vendor_window_shopper.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "imported")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "avg_rating")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "menu_days")

  private val nullableApiMenuTimesAdapter: JsonAdapter<ApiMenuTimes?> =
      moshi.adapter(ApiMenuTimes::class.java, emptySet(), "menu_times")

  private val nullableListOfApiAlternatePriceAdapter: JsonAdapter<List<ApiAlternatePrice>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiAlternatePrice::class.java),
      emptySet(), "alternate_prices")

  private val nullableApiMenuOptionsAdapter: JsonAdapter<ApiMenuOptions?> =
      moshi.adapter(ApiMenuOptions::class.java, emptySet(), "menu_options")

  /**
   * Values of the map are whatever Moshi's object adapter yields for arbitrary JSON, so callers
   * should not assume one value type.
   */
  private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
      "specifications")

  private val listOfApiVariantAdapter: JsonAdapter<List<ApiVariant>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiVariant::class.java),
      emptySet(), "variants")

  private val listOfApiMediaAdapter: JsonAdapter<List<ApiMedia>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiMedia::class.java), emptySet(),
      "media")

  /**
   * Volatile so a constructor published by one thread is seen by others; if two first reads race,
   * both look up the same constructor and either result can be kept.
   */
  @Volatile
  private var constructorRef: Constructor<ApiProduct>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ApiProduct").append(')') }

  /**
   * Keys may arrive in any order. A duplicate key overwrites the earlier value, and an explicit
   * JSON null for a nullable key is stored and counts as present, so it replaces the property's
   * default.
   */
  override fun fromJson(reader: JsonReader): ApiProduct {
    // These starting values are placeholders: for a key that never appears, its mask bit stays set
    // and the defaults constructor substitutes the property's own default instead.
    var id: Long = 0L
    var vendor_id: Long? = null
    var name: String? = null
    var description: String? = null
    var price: Long = 0L
    var stock_count: Int = 0
    var category: String? = null
    var brand: String? = null
    var product_number: String? = null
    var imported: Boolean = false
    var imported_from: String? = null
    var tax_included: Boolean = false
    var zero_rated: Boolean = false
    var image_url: String? = null
    var image_tile: String? = null
    var status: String? = null
    var featured: Boolean = false
    var reviews_count: Int = 0
    var avg_rating: Double = 0.0
    var prepared_at: String? = null
    var ready_at: String? = null
    var sale_price: Long? = null
    var sale_ends_at: String? = null
    var menu_section: String? = null
    var menu_days: List<String>? = null
    var menu_times: ApiMenuTimes? = null
    var half_price: Long? = null
    var alternate_prices: List<ApiAlternatePrice>? = null
    var menu_options: ApiMenuOptions? = null
    var specifications: Map<String, Any?>? = null
    var pricing_unit: String? = null
    var vendor_business_name: String? = null
    var vendor_window_shopper: Boolean = false
    var vendor_whatsapp: String? = null
    var variants: List<ApiVariant>? = null
    var media: List<ApiMedia>? = null
    // Both masks start with every bit set, meaning nothing seen yet; each recognised key clears
    // its own bit, e.g. reading only id turns mask0 from -1 into 0xfffffffe.
    var mask0: Int = -1
    var mask1: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a non-null property throws with the key and the reader's path rather
          // than storing a zero.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and (1 shl 0).inv()
        }

        1 -> {
          vendor_id = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }

        2 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }

        3 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }

        4 -> {
          price = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
              reader)
          mask0 = mask0 and (1 shl 4).inv()
        }

        5 -> {
          stock_count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stock_count",
              "stock_count", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }

        6 -> {
          category = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }

        7 -> {
          brand = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }

        8 -> {
          product_number = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }

        9 -> {
          imported = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("imported",
              "imported", reader)
          mask0 = mask0 and (1 shl 9).inv()
        }

        10 -> {
          imported_from = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 10).inv()
        }

        11 -> {
          tax_included = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tax_included",
              "tax_included", reader)
          mask0 = mask0 and (1 shl 11).inv()
        }

        12 -> {
          zero_rated = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zero_rated",
              "zero_rated", reader)
          mask0 = mask0 and (1 shl 12).inv()
        }

        13 -> {
          image_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }

        14 -> {
          image_tile = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 14).inv()
        }

        15 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 15).inv()
        }

        16 -> {
          featured = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("featured",
              "featured", reader)
          mask0 = mask0 and (1 shl 16).inv()
        }

        17 -> {
          reviews_count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reviews_count",
              "reviews_count", reader)
          mask0 = mask0 and (1 shl 17).inv()
        }

        18 -> {
          avg_rating = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("avg_rating",
              "avg_rating", reader)
          mask0 = mask0 and (1 shl 18).inv()
        }

        19 -> {
          prepared_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 19).inv()
        }

        20 -> {
          ready_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 20).inv()
        }

        21 -> {
          sale_price = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 21).inv()
        }

        22 -> {
          sale_ends_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 22).inv()
        }

        23 -> {
          menu_section = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 23).inv()
        }

        24 -> {
          menu_days = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 24).inv()
        }

        25 -> {
          menu_times = nullableApiMenuTimesAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 25).inv()
        }

        26 -> {
          half_price = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 26).inv()
        }

        27 -> {
          alternate_prices = nullableListOfApiAlternatePriceAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 27).inv()
        }

        28 -> {
          menu_options = nullableApiMenuOptionsAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 28).inv()
        }

        29 -> {
          specifications = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 29).inv()
        }

        30 -> {
          pricing_unit = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 30).inv()
        }

        31 -> {
          vendor_business_name = nullableStringAdapter.fromJson(reader)
          // Bit 31 is the sign bit, so clearing it makes mask0 non-negative; the later comparison
          // with zero still works because it tests the whole word.
          mask0 = mask0 and (1 shl 31).inv()
        }

        32 -> {
          // Keys past index 31 no longer fit in mask0, so from here the bit number is the option
          // index minus 32.
          vendor_window_shopper = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("vendor_window_shopper", "vendor_window_shopper", reader)
          mask1 = mask1 and (1 shl 0).inv()
        }

        33 -> {
          vendor_whatsapp = nullableStringAdapter.fromJson(reader)
          mask1 = mask1 and (1 shl 1).inv()
        }

        34 -> {
          variants = listOfApiVariantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("variants",
              "variants", reader)
          mask1 = mask1 and (1 shl 2).inv()
        }

        35 -> {
          media = listOfApiMediaAdapter.fromJson(reader) ?: throw Util.unexpectedNull("media",
              "media", reader)
          mask1 = mask1 and (1 shl 3).inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped name and value together, so extra fields from the server
          // never cause an error.
          reader.skipValue()
        }
      }
    }
    // Throws if the object is not properly closed, so a truncated document is rejected before any
    // product is built.
    reader.endObject()
    // The fast path needs all 32 bits of mask0 cleared and exactly bits 0 to 3 of mask1 cleared,
    // the upper 28 bits of mask1 being unused and left set. Example: a body lacking only media
    // leaves mask1 at 0xfffffff8, which fails this test and takes the reflective path.
    if (mask0 == 0 && mask1 == 0xfffffff0.toInt()) {
      // Here every key was read, so name, variants and media were checked against null on reading
      // and the casts cannot fail.
      return ApiProduct(
        id = id,
        vendor_id = vendor_id,
        name = name as String,
        description = description,
        price = price,
        stock_count = stock_count,
        category = category,
        brand = brand,
        product_number = product_number,
        imported = imported,
        imported_from = imported_from,
        tax_included = tax_included,
        zero_rated = zero_rated,
        image_url = image_url,
        image_tile = image_tile,
        status = status,
        featured = featured,
        reviews_count = reviews_count,
        avg_rating = avg_rating,
        prepared_at = prepared_at,
        ready_at = ready_at,
        sale_price = sale_price,
        sale_ends_at = sale_ends_at,
        menu_section = menu_section,
        menu_days = menu_days,
        menu_times = menu_times,
        half_price = half_price,
        alternate_prices = alternate_prices,
        menu_options = menu_options,
        specifications = specifications,
        pricing_unit = pricing_unit,
        vendor_business_name = vendor_business_name,
        vendor_window_shopper = vendor_window_shopper,
        vendor_whatsapp = vendor_whatsapp,
        variants = variants as List<ApiVariant>,
        media = media as List<ApiMedia>
      )
    }
    else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructorRef = this.constructorRef ?:
          ApiProduct::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
              Long::class.javaObjectType, String::class.java, String::class.java,
          Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Double::class.javaPrimitiveType, String::class.java,
          String::class.java, Long::class.javaObjectType, String::class.java, String::class.java,
          List::class.java, ApiMenuTimes::class.java, Long::class.javaObjectType, List::class.java,
          ApiMenuOptions::class.java, Map::class.java, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, List::class.java, List::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Cached after the first reflective read, so later reads with absent keys skip
        // getDeclaredConstructor.
        this.constructorRef = it
      }
      // Arguments follow the declared parameter order, then the two masks telling which parameters
      // take their default, then null for the marker parameter; primitive values are boxed for the
      // varargs call.
      return localConstructorRef.newInstance(
        id,
        vendor_id,
        name,
        description,
        price,
        stock_count,
        category,
        brand,
        product_number,
        imported,
        imported_from,
        tax_included,
        zero_rated,
        image_url,
        image_tile,
        status,
        featured,
        reviews_count,
        avg_rating,
        prepared_at,
        ready_at,
        sale_price,
        sale_ends_at,
        menu_section,
        menu_days,
        menu_times,
        half_price,
        alternate_prices,
        menu_options,
        specifications,
        pricing_unit,
        vendor_business_name,
        vendor_window_shopper,
        vendor_whatsapp,
        variants,
        media,
        mask0,
        mask1,
        null
      )
    }
  }

  /**
   * Writes every property, including nulls. Whether a null value and its name appear in the output
   * depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: ApiProduct?) {
    // A null product is rejected here; writing one as JSON null requires wrapping this adapter
    // with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("vendor_id")
    nullableLongAdapter.toJson(writer, value_.vendor_id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("price")
    longAdapter.toJson(writer, value_.price)
    writer.name("stock_count")
    intAdapter.toJson(writer, value_.stock_count)
    writer.name("category")
    nullableStringAdapter.toJson(writer, value_.category)
    writer.name("brand")
    nullableStringAdapter.toJson(writer, value_.brand)
    writer.name("product_number")
    nullableStringAdapter.toJson(writer, value_.product_number)
    writer.name("imported")
    booleanAdapter.toJson(writer, value_.imported)
    writer.name("imported_from")
    nullableStringAdapter.toJson(writer, value_.imported_from)
    writer.name("tax_included")
    booleanAdapter.toJson(writer, value_.tax_included)
    writer.name("zero_rated")
    booleanAdapter.toJson(writer, value_.zero_rated)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.image_url)
    writer.name("image_tile")
    nullableStringAdapter.toJson(writer, value_.image_tile)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("featured")
    booleanAdapter.toJson(writer, value_.featured)
    writer.name("reviews_count")
    intAdapter.toJson(writer, value_.reviews_count)
    writer.name("avg_rating")
    doubleAdapter.toJson(writer, value_.avg_rating)
    writer.name("prepared_at")
    nullableStringAdapter.toJson(writer, value_.prepared_at)
    writer.name("ready_at")
    nullableStringAdapter.toJson(writer, value_.ready_at)
    writer.name("sale_price")
    nullableLongAdapter.toJson(writer, value_.sale_price)
    writer.name("sale_ends_at")
    nullableStringAdapter.toJson(writer, value_.sale_ends_at)
    writer.name("menu_section")
    nullableStringAdapter.toJson(writer, value_.menu_section)
    writer.name("menu_days")
    nullableListOfStringAdapter.toJson(writer, value_.menu_days)
    writer.name("menu_times")
    nullableApiMenuTimesAdapter.toJson(writer, value_.menu_times)
    writer.name("half_price")
    nullableLongAdapter.toJson(writer, value_.half_price)
    writer.name("alternate_prices")
    nullableListOfApiAlternatePriceAdapter.toJson(writer, value_.alternate_prices)
    writer.name("menu_options")
    nullableApiMenuOptionsAdapter.toJson(writer, value_.menu_options)
    writer.name("specifications")
    nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.specifications)
    writer.name("pricing_unit")
    nullableStringAdapter.toJson(writer, value_.pricing_unit)
    writer.name("vendor_business_name")
    nullableStringAdapter.toJson(writer, value_.vendor_business_name)
    writer.name("vendor_window_shopper")
    booleanAdapter.toJson(writer, value_.vendor_window_shopper)
    writer.name("vendor_whatsapp")
    nullableStringAdapter.toJson(writer, value_.vendor_whatsapp)
    writer.name("variants")
    // variants and media are non-null properties, so these adapters are not expected to receive
    // null here.
    listOfApiVariantAdapter.toJson(writer, value_.variants)
    writer.name("media")
    listOfApiMediaAdapter.toJson(writer, value_.media)
    writer.endObject()
  }
}
