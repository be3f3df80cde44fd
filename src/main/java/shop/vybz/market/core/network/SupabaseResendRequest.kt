/*
 * Pairs a type string with an email, and SupabaseResendRequestJsonAdapter requires both keys when
 * reading.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseResendRequest(
    val type: String,
    val email: String,
)
