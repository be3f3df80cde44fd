/*
 * Request body carrying the cart lines to send, with no default.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CartSyncBody(val items: List<CartSyncLine>)
