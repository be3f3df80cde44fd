/*
 * Wraps AccountViewModel.removeSaved as a (SavedItem) -> Unit callback, forwarding each item
 * unchanged.
 */
package shop.vybz.market.ui.account

import shop.vybz.market.core.network.SavedItem

private class RemoveSavedItem(
    private val viewModel: AccountViewModel,
) : (SavedItem) -> Unit {
    override fun invoke(item: SavedItem) {
        viewModel.removeSaved(item)
    }
}
