/*
 * Moshi-decoded delivery quote; fields the server omits default to zero.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeliveryQuote(
    val fee: Long = 0,
    val item_count: Int = 0,
    val service_charge: Long = 0,
)
