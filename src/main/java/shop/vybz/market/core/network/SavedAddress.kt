package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

// ── Saved addresses ──────────────────────────────────────────────────────────

@JsonClass(generateAdapter = true)
data class SavedAddress(
    val id: Long = 0,
    val label: String? = null,
    val full_name: String = "",
    val phone: String? = null,
    val email: String = "",
    val address: String = "",
    val city: String = "",
    val country: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val is_default: Boolean = false,
)
