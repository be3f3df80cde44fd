/*
 * Avenue record read from JSON; absent fields default to empty or zero.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiAvenue(
    val id: String = "",
    val name: String = "",
    val vendor_count: Int = 0,
)
