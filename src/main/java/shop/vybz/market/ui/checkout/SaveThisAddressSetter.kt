/*
 * Adapts the checkout view model's save-this-address setter into a plain Boolean callback.
 */
package shop.vybz.market.ui.checkout

private class SaveThisAddressSetter(
    private val viewModel: CheckoutViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setSaveThisAddress(value)
    }
}
