package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * The signed-in customer's row; role, status and terms_accepted_at drive the post-sign-in gate.
 */
@JsonClass(generateAdapter = true)
data class Profile(
    val id: Long = 0,
    val email: String? = null,
    val name: String? = null,
    val whatsapp_number: String? = null,
    val role: String? = null,
    val status: String? = null,
    val terms_accepted_at: String? = null,
)
