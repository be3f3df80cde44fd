/*
 * Response body holding a list of ApiAvenue, empty when the key is absent.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AvenuesResponse(
    val avenues: List<ApiAvenue> = emptyList(),
)
