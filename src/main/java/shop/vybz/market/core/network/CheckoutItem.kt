package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * One row of the checkout payload.
 */
@JsonClass(generateAdapter = true)
data class CheckoutItem(
    val product_id: Long,
    val quantity: Int,
    val portion: String? = null,
    val price_option: String? = null,
    val alternate_label: String? = null,
    val variant_id: Long? = null,
    val option_values: Map<String, String>? = null,
)
