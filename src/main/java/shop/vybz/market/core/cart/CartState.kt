package shop.vybz.market.core.cart

import com.squareup.moshi.JsonClass

// Customer cart contents, persisted as JSON by CartStore.
@JsonClass(generateAdapter = true)
data class CartState(
    val items: List<CartLine> = emptyList()
)
