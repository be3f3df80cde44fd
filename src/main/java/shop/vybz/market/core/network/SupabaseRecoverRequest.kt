package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** Password-reset request body. */
@JsonClass(generateAdapter = true)
data class SupabaseRecoverRequest(
    val email: String,
)
