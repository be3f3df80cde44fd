/*
 * Holds pickup and delivery options with a fee and a mode; the flags default to false, the fee to
 * 0 and the mode to "own".
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FulfillmentInfo(
    val offers_pickup: Boolean = false,
    val offers_delivery: Boolean = false,
    val delivery_fee: Long = 0L,
    val delivery_mode: String = "own",
    val has_pin: Boolean = false,
    val window_shopper_mode: Boolean = false,
)
