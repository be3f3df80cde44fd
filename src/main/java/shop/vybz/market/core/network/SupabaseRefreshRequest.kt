/*
 * Holds a single token that SupabaseRefreshRequestJsonAdapter writes under the key
 * "refresh_token".
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseRefreshRequest(
    val refresh_token: String,
)
