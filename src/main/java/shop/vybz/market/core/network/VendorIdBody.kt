/*
 * Request payload carrying a single vendor id as a JSON number.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VendorIdBody(
    val vendor_id: Long,
)
