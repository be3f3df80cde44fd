package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** Body of a customer's cancellation request. */
@JsonClass(generateAdapter = true)
data class CancellationRequestBody(
    val reason: String,
)
