/*
 * Response body holding brand name strings, empty when the key is absent.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BrandsResponse(
    val brands: List<String> = emptyList(),
)
