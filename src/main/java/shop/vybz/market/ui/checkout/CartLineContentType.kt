/*
 * Maps a list index to the content type of the cart line at that position.
 */
package shop.vybz.market.ui.checkout

import shop.vybz.market.core.cart.CartLine

private class CartLineContentType(
    private val contentType: (CartLine) -> Any?,
    private val items: List<CartLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
