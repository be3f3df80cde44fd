package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

// ── Saved items ──────────────────────────────────────────────────────────────

@JsonClass(generateAdapter = true)
data class SavedItem(
    val id: Long = 0,
    val product_id: Long = 0,
    val list_type: String = "wishlist",
    val option_key: String? = null,
    val created_at: String? = null,
    val product: SavedItemProduct? = null
)
