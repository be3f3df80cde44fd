/*
 * A favorite vendor as the API sends it; absent fields default to 0, "", null or "shop".
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiFavoriteVendor(
    val id: Long = 0L,
    val business_name: String = "",
    val banner_image_url: String? = null,
    val avenue: String? = null,
    val lane: String? = null,
    val vendor_type: String = "shop",
)
