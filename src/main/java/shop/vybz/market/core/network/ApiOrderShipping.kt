package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * Recipient + delivery address embedded in an order.
 */
@JsonClass(generateAdapter = true)
data class ApiOrderShipping(
    val full_name: String? = null,
    val address: String? = null,
    val city: String? = null,
    val country: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
