/*
 * Models an alternate price option whose four JSON fields are all optional, defaulting to null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiAlternatePrice(
    val label: String? = null,
    val price: Long? = null,
    val image_url: String? = null,
    val description: String? = null,
)
