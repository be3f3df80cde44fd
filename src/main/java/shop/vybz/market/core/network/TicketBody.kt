/*
 * Request payload for opening a ticket: a subject and body text.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketBody(
    val subject: String,
    val body: String,
)
