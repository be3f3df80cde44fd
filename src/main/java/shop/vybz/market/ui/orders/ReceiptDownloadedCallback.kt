package shop.vybz.market.ui.orders

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ReceiptDownloadedCallback(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String?) -> Unit {
    /** Shows the message, if any, that the receipt download reported. */
    override fun invoke(message: String?) {
        // A null message shows nothing.
        message?.let {
            // showSnackbar suspends, so it runs in its own coroutine instead of blocking the
            // caller.
            scope.launch {
                snackbar.showSnackbar(it)
            }
        }
    }
}
