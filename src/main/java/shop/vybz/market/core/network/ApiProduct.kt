package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * A product row.
 * Note: does NOT include city, country, delivery_fee, discount_percentage,
 * or prep_time_minutes.
 */
@JsonClass(generateAdapter = true)
data class ApiProduct(
    val id: Long = 0L,
    val vendor_id: Long? = null,
    val name: String = "",
    val description: String? = null,
    val price: Long = 0L,
    val stock_count: Int = 0,
    val category: String? = null,
    val brand: String? = null,
    val product_number: String? = null,
    val imported: Boolean = false,
    val imported_from: String? = null,
    val tax_included: Boolean = false,
    val zero_rated: Boolean = false,
    val image_url: String? = null,
    val image_tile: String? = null,
    val status: String? = null,
    val featured: Boolean = false,
    val reviews_count: Int = 0,
    val avg_rating: Double = 0.0,
    val prepared_at: String? = null,
    val ready_at: String? = null,
    val sale_price: Long? = null,
    val sale_ends_at: String? = null,
    val menu_section: String? = null,
    val menu_days: List<String>? = null,
    val menu_times: ApiMenuTimes? = null,
    val half_price: Long? = null,
    val alternate_prices: List<ApiAlternatePrice>? = null,
    val menu_options: ApiMenuOptions? = null,
    // Specifications keyed by name.
    val specifications: Map<String, Any?>? = null,
    val pricing_unit: String? = null,
    // Vendor basics carried on the product row.
    val vendor_business_name: String? = null,
    val vendor_window_shopper: Boolean = false,
    val vendor_whatsapp: String? = null,
    // Attached variants/SKUs; empty by default.
    val variants: List<ApiVariant> = emptyList(),
    // Product gallery media; empty by default.
    val media: List<ApiMedia> = emptyList()
)
