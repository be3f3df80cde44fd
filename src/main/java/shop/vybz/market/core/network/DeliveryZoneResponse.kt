/*
 * Wraps an optional delivery zone; a missing zone key decodes to null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeliveryZoneResponse(
    val zone: DeliveryZoneDto? = null,
)
