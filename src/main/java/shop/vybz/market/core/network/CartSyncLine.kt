/*
 * Cart line: product and quantity required, while variant, portion and price_option default to
 * null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CartSyncLine(
    val product_id: Long,
    val quantity: Int,
    val variant_id: Long? = null,
    val portion: String? = null,
    val price_option: String? = null,
)
