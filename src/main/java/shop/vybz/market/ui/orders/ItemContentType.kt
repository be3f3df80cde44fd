/*
 * Turns a per-order content type function into a lookup by index into a fixed order list. The
 * index must be within items.
 */
package shop.vybz.market.ui.orders

import shop.vybz.market.core.network.ApiOrder

private class ItemContentType(
    private val contentType: (ApiOrder) -> Any?,
    private val items: List<ApiOrder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
