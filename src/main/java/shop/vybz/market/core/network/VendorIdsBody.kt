/*
 * Request payload listing several vendor ids as a JSON array.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VendorIdsBody(
    val vendor_ids: List<Long>,
)
