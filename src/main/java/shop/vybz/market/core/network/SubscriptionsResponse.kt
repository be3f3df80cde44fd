package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * A missing subscriptions field decodes to an empty list, not null.
 */
@JsonClass(generateAdapter = true)
data class SubscriptionsResponse(val subscriptions: List<ReorderSubscription> = emptyList())
