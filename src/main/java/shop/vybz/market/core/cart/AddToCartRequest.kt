package shop.vybz.market.core.cart

import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ApiVariant

/**
 * A request to add a product to the cart, with the chosen variant, portion, price option and quantity.
 */
data class AddToCartRequest(
    val product: ApiProduct,
    val variant: ApiVariant? = null,
    val portion: String = CartLine.PORTION_WHOLE,
    val priceOptionIndex: Int? = null,
    val quantity: Int = 1,
)
