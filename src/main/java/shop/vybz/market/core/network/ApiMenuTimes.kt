/*
 * Holds an optional start and end value, each null by default.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiMenuTimes(
    val start: String? = null,
    val end: String? = null,
)
