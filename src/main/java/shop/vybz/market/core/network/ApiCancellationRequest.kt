/*
 * Cancellation request record; id and status are non-null, while reason and created_at are
 * optional.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiCancellationRequest(
    val id: Long = 0,
    val status: String = "",
    val reason: String? = null,
    val created_at: String? = null,
)
