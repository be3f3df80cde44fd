/*
 * Turns a list index into a cart row by reading the line at that index and wiring the row's
 * quantity, remove and open-product callbacks to the cart view model and the navigator. Only the
 * quantity change looks at the store's Boolean result.
 */
package shop.vybz.market.ui.checkout

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route
import shop.vybz.market.ui.cart.CartViewModel

// Row content for each cart line in the cart list. A failed quantity
// change is reported through the snackbar instead of being dropped silently.
internal class CartLineItem(
    private val items: List<CartLine>,
    private val viewModel: CartViewModel,
    private val coroutineScope: CoroutineScope,
    private val navigator: Navigator,
    private val snackbar: SnackbarHostState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, the same list the lazy list was sized from.
        val line = items[index]
        CartLineRow(
            line = line,
            onQuantityChanged = { newQty ->
                if (!viewModel.updateQuantity(line, newQty)) {
                    // The row callback is not a coroutine, so the suspending snackbar call is
                    // launched on the given scope.
                    coroutineScope.launch {
                        snackbar.showSnackbar("Couldn't update that right now.")
                    }
                }
            },
            onRemove = { viewModel.remove(line) },
            onOpenProduct = { navigator.push(Route.Product(line.productId)) },
        )
    }
}
