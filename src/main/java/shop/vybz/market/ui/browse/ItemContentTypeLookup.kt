/*
 * Maps a list index to the content type of the product at that index.
 */
package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiProduct

private class ItemContentTypeLookup(
    private val contentType: (ApiProduct) -> Any?,
    private val items: List<ApiProduct>,
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
