/*
 * Holds the count from a cart sync, defaulting to zero.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CartSyncResponse(
    val count: Int = 0,
)
