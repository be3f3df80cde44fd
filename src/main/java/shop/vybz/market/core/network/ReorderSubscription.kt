/*
 * Reorder subscription record in which every property has a default, so an empty JSON object
 * decodes to status "active" with frequency_days 7.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReorderSubscription(
  val id: Long = 0,
  val product_id: Long = 0,
  val status: String = "active",
  val frequency_days: Int = 7,
  val next_remind_at: String? = null,
  val created_at: String? = null,
  val product: SavedItemProduct? = null,
)
