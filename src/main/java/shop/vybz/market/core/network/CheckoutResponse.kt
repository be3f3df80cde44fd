package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * Checkout URL and transaction id returned by the backend.
 */
@JsonClass(generateAdapter = true)
data class CheckoutResponse(
  val checkout_url: String = "",
  val transaction_id: String = "",
)
