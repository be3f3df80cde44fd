package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * Result of a sign-up call. Every field is optional, so a response
 * that carries only a [SupabaseUser] and no tokens also parses.
 */
@JsonClass(generateAdapter = true)
data class SupabaseSignUpResponse(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val expires_in: Long? = null,
    val expires_at: Long? = null,
    val user: SupabaseUser? = null,
)
