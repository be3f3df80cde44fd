package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

// ---------------------------------------------------------------------------
// Review DTOs
// ---------------------------------------------------------------------------

@JsonClass(generateAdapter = true)
data class ApiReview(
    val id: Long = 0,
    val product_id: Long = 0,
    val customer_id: Long? = null,
    val rating: Int = 0,
    val title: String? = null,
    val content: String? = null,
    val customer_name: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
