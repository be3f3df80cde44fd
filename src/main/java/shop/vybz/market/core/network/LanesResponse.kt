/*
 * Holds a lanes list, which is empty when the JSON omits the key.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LanesResponse(
    val lanes: List<ApiLane> = emptyList(),
)
