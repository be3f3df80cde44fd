package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** Email + password grant body. */
@JsonClass(generateAdapter = true)
data class SupabaseLoginRequest(
    val email: String,
    val password: String,
)
