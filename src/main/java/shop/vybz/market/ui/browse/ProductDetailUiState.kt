/*
 * Holds one immutable snapshot of the product detail screen: the loaded product, its paged
 * reviews, load and error flags, and the shopper's purchase choices.
 */
package shop.vybz.market.ui.browse

import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ApiReview
import shop.vybz.market.core.network.ReviewsSummary

/**
 * reviewsEndReached starts true, so a non-reset loadReviews does nothing until a reset load
 * reports has_more.
 */
data class ProductDetailUiState(
    val productId: Long? = null,
    val loading: Boolean = false,
    val product: ApiProduct? = null,
    val reviews: List<ApiReview> = emptyList(),
    val reviewSummary: ReviewsSummary? = null,
    val reviewsLoadingMore: Boolean = false,
    val reviewsEndReached: Boolean = true,
    val error: String? = null,
    val selectedVariantId: Long? = null,
    val portion: String = CartLine.PORTION_WHOLE,
    val alternateIndex: Int? = null,
    val quantity: Int = 1,
)
