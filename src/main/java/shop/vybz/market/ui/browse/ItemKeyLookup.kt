package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiProduct

/** Maps a list index to the key of the product at that index. */
private class ItemKeyLookup(
    private val key: (ApiProduct) -> String,
    private val items: List<ApiProduct>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
