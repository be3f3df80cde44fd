/*
 * Describes a delivery zone; every property has a default, so an empty JSON object still decodes.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeliveryZoneDto(
    val name: String? = null,
    val polygon: List<List<Double>> = emptyList(),
    val area_sq_miles: Double? = null,
    val updated_at: String? = null,
)
