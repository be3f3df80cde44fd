/*
 * Review submission in which rating is required and title and content default to null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReviewBody(
  val rating: Int,
  val title: String? = null,
  val content: String? = null,
)
