package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * A payment record whose missing JSON keys default to an empty id, a zero amount and pending
 * status.
 */
@JsonClass(generateAdapter = true)
data class PendingPayment(
    val transaction_id: String = "",
    val amount: Long = 0,
    val status: String = "pending",
    val created_at: String? = null,
)
