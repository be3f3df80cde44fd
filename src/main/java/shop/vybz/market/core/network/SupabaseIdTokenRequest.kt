/*
 * Token-exchange request body naming a provider, google by default, and an ID token.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseIdTokenRequest(
    val provider: String = "google",
    val id_token: String,
)
