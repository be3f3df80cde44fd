package shop.vybz.market.ui.checkout

import shop.vybz.market.core.cart.CartLine

// Maps a list index to the key of the cart line at that position, so the
// list keeps each row tied to its line rather than to its index.
internal class CartLineKey(
    private val key: (CartLine) -> Any,
    private val items: List<CartLine>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, because lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
