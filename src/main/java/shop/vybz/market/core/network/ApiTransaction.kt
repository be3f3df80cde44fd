package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

// ---------------------------------------------------------------------------
// Transaction DTOs
// ---------------------------------------------------------------------------

@JsonClass(generateAdapter = true)
data class ApiTransaction(
    val transaction_id: String = "",
    val status: String = "",
    val amount: Long = 0,
    val mmg_result_message: String? = null,
    val created_at: String? = null
)
