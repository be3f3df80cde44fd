package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * A session issued by Supabase Auth; the expiry fields may be absent.
 */
@JsonClass(generateAdapter = true)
data class SupabaseTokenResponse(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Long? = null,
    val expires_at: Long? = null,
)
