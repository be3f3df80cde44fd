/*
 * Carries a favorite record's ids, an optional creation time and an optional vendor from JSON.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FavoriteStore(
    val id: Long = 0L,
    val vendor_id: Long = 0L,
    val created_at: String? = null,
    val vendor: ApiFavoriteVendor? = null,
)
