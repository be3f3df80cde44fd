/*
 * Wraps the view model's refresh call as a callback that takes no arguments.
 */
package shop.vybz.market.ui.orders

private class RefreshAction(
    private val viewModel: OrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
