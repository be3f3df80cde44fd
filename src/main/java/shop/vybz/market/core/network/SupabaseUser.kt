package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** The Supabase Auth user returned by sign-up. */
@JsonClass(generateAdapter = true)
data class SupabaseUser(
    val id: String? = null,
    val email: String? = null,
)
