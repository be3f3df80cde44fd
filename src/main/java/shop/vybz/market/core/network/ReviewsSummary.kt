/*
 * Holds an average rating and a review count, each defaulting to zero when absent.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReviewsSummary(val avg_rating: Double = 0.0, val count: Int = 0)
