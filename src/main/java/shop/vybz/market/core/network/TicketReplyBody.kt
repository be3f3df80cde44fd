/*
 * Request payload holding only the text of a ticket reply.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketReplyBody(
    val body: String,
)
