package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/* ────────────── Vendor ────────────── */

/**
 * Vendor list row.
 *
 * `vendor_type` is required (non-nullable) and defaults to `"shop"`.
 */
@JsonClass(generateAdapter = true)
data class ApiVendorSummary(
    val id: Long = 0,
    val business_name: String = "",
    val banner_image_url: String? = null,
    val avenue: String? = null,
    val lane: String? = null,
    val vendor_type: String = "shop",
    val product_count: Int = 0,
)
