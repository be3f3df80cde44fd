/*
 * Maps a list index to the key of the order at that position. An index outside items throws.
 */
package shop.vybz.market.ui.orders

import shop.vybz.market.core.network.ApiOrder

private class ItemKey(
    private val key: (ApiOrder) -> Any,
    private val items: List<ApiOrder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
