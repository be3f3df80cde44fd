/*
 * Support ticket record mapped to JSON; missing fields fall back to the defaults shown.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupportTicket(
    val id: Long = 0,
    val subject: String = "",
    val status: String = "open",
    val created_at: String? = null,
    val updated_at: String? = null,
)
