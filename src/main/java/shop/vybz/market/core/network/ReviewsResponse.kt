/*
 * Holds one page of reviews, its rating summary and whether more pages follow.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReviewsResponse(
    val reviews:  List<ApiReview>  = emptyList(),
    val summary:  ReviewsSummary   = ReviewsSummary(0.0, 0),
    val has_more: Boolean          = false,
)
