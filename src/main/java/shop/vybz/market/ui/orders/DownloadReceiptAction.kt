/*
 * Turns a receipt tap into a download request for a transaction id, and shows in a snackbar any
 * message the view model's callback reports.
 */
package shop.vybz.market.ui.orders

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadReceiptAction(
    private val viewModel: OrdersViewModel,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(txid: String) {
        viewModel.downloadReceipt(txid) { message ->
            message?.let {
                // showSnackbar suspends, so it runs in a launched coroutine. A null message shows
                // nothing.
                scope.launch {
                    snackbar.showSnackbar(it)
                }
            }
        }
    }
}
