/*
 * Renders one order row: it takes the order at the given index and connects its card to three
 * callbacks. The receipt callback goes through the view model and the snackbar. The cancel and
 * review callbacks only store this order in state shared with the caller, which decides what
 * follows.
 */
package shop.vybz.market.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import shop.vybz.market.core.network.ApiOrder

@Composable
private fun LazyItemScope.OrderListItem(
    index: Int,
    items: List<ApiOrder>,
    viewModel: OrdersViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    cancelTarget: MutableState<ApiOrder?>,
    reviewTarget: MutableState<ApiOrder?>,
) {
    val order = items[index]
    // The action is kept across recompositions as long as viewModel and scope stay the same.
    val onViewReceipt = remember(viewModel, scope) { DownloadReceiptAction(viewModel, scope, snackbar) }
    // Keyed on order, so a row whose order changes gets actions bound to the new order.
    val onCancel = remember(order) { SetCancelTargetAction(order, cancelTarget) }
    val onReview = remember(order) { SetReviewTargetAction(order, reviewTarget) }
    OrderCard(
        order = order,
        onViewReceipt = onViewReceipt,
        onCancel = onCancel,
        onReview = onReview,
    )
}
