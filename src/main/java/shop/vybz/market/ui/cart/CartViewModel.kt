package shop.vybz.market.ui.cart

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.StateFlow
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.cart.AddToCartRequest
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.cart.CartState
import shop.vybz.market.core.cart.CartStore

/**
 * ViewModel for the cart UI. Owns no state itself — [CartStore] is
 * the single source of truth; this just exposes its [CartState] and
 * forwards mutations so the Compose layer can observe and change the cart.
 */
class CartViewModel(
    app: Application,
) : AndroidViewModel(app) {

    /**
     * The store comes from CustomerGraph, so this ViewModel keeps no cart data of its own.
     */
    private val store = CustomerGraph.cartStore(app)

    /**
     * The store's flow is exposed as the same object, so observers see every store update.
     */
    val state: StateFlow<CartState> = store.state

    /**
     * Each mutation returns the store's Boolean so callers can report a failed change.
     */
    fun add(request: AddToCartRequest): Boolean = store.add(request)

    fun updateQuantity(line: CartLine, quantity: Int): Boolean =
        store.updateQuantity(line, quantity)

    fun remove(line: CartLine): Boolean = store.remove(line)

    fun clear(): Boolean = store.clear()
}
