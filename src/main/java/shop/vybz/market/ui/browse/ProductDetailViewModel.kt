/*
 * Drives the product detail screen by publishing one ProductDetailUiState through Compose state
 * and replacing it with a copy on every change. load fetches the product and then chains a reset
 * loadReviews, while loadMoreReviews appends further pages using the current review count as the
 * offset. Each coroutine drops its result if the state's productId has moved on, so a late
 * response never overwrites another product's screen. The selection setters feed addToCart, and
 * purchaseAction works out which purchase button to offer from the product and its menu window.
 */
package shop.vybz.market.ui.browse

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.analytics.AnalyticsTracker
import shop.vybz.market.core.cart.AddToCartRequest
import shop.vybz.market.core.network.ApiClient
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ApiVariant
import shop.vybz.market.core.network.CustomerApi
import shop.vybz.market.core.network.ErrorMessages
import shop.vybz.market.util.MenuWindow

class ProductDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val client: ApiClient = CustomerGraph.apiClient(app)
    private val api: CustomerApi = client.api
    private val analytics: AnalyticsTracker = CustomerGraph.analytics(app)
    /**
     * Only this class writes _state; the screen reads the read-only state view.
     */
    private val _state: MutableState<ProductDetailUiState> = mutableStateOf(ProductDetailUiState())
    val state: State<ProductDetailUiState> = _state

    fun load(productId: Long) {
        // Skip reloading if we already hold a product for this id; always (re)load when the id changes.
        if (_state.value.productId == productId && _state.value.product != null) return
        // A fresh state clears the previous product's reviews, selections and error; loading stays
        // true until the fetch succeeds or fails.
        _state.value = ProductDetailUiState(productId = productId, loading = true)
        analytics.view(productId)
        viewModelScope.launch {
            try {
                val p: ApiProduct = api.product(productId)
                // A product opened since this request started keeps its own state.
                if (_state.value.productId != productId) return@launch
                _state.value = _state.value.copy(loading = false, product = p)
                // Reviews are requested only after the product arrives, so a failed product fetch
                // never loads reviews.
                loadReviews(productId, reset = true)
            } catch (e: Exception) {
                if (_state.value.productId != productId) return@launch
                _state.value = _state.value.copy(loading = false, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    fun loadReviews(productId: Long, reset: Boolean) {
        val cur = _state.value
        // Paging is refused while a page is in flight or after the last page, but a reset always
        // proceeds, even over an in-flight request.
        if (!reset && (cur.reviewsLoadingMore || cur.reviewsEndReached)) return
        _state.value = cur.copy(reviewsLoadingMore = true)
        viewModelScope.launch {
            try {
                // The offset comes from the snapshot taken before launch: with 20 reviews held,
                // the next page starts at offset 20.
                val offset = if (reset) 0 else cur.reviews.size
                val page = api.productReviews(productId, offset = offset)
                if (_state.value.productId != productId) return@launch
                _state.value = _state.value.copy(
                    reviews = if (reset) page.reviews else _state.value.reviews + page.reviews,
                    reviewSummary = page.summary,
                    reviewsLoadingMore = false,
                    reviewsEndReached = !page.has_more,
                )
            } catch (e: Exception) {
                if (_state.value.productId != productId) return@launch
                // A failed page marks the end, so loadMoreReviews stops asking until a reset load.
                _state.value = _state.value.copy(reviewsLoadingMore = false, reviewsEndReached = true)
            }
        }
    }

    fun loadMoreReviews() {
        val id = _state.value.productId ?: return
        loadReviews(id, reset = false)
    }

    fun selectVariant(id: Long?) { _state.value = _state.value.copy(selectedVariantId = id) }
    fun selectPortion(p: String) { _state.value = _state.value.copy(portion = p) }
    fun selectAlternate(ix: Int?) { _state.value = _state.value.copy(alternateIndex = ix) }
    /**
     * Quantities are clamped, so 0 becomes 1 and 150 becomes 99.
     */
    fun setQuantity(q: Int) { _state.value = _state.value.copy(quantity = q.coerceIn(1, 99)) }

    /** Returns an error message, or null on success or when no product is loaded. */
    fun addToCart(): String? {
        val p = _state.value.product ?: return null
        // If no variant id is selected, or the selected id matches none of the product's variants,
        // the request carries a null variant.
        val variant: ApiVariant? = p.variants.firstOrNull { it.id == _state.value.selectedVariantId }
        val ok = CustomerGraph.cartStore(getApplication()).add(
            AddToCartRequest(p, variant, _state.value.portion, _state.value.alternateIndex, _state.value.quantity)
        )
        // The click is tracked whether or not the cart accepted the item.
        analytics.click(p.id, "add_to_cart")
        return if (ok) null else "Couldn't add this item right now."
    }

    /** What the detail screen should offer. */
    enum class PurchaseAction { ADD, PRE_ORDER, CLOSED, OUT_OF_STOCK, DISPLAY_ONLY, UNAVAILABLE }

    /**
     * How (or whether) this item can be purchased *right now*. Vendor "window shopper" items
     * are display-only; otherwise we defer to the item's daily menu window, offering a
     * pre-order when it is not available today or not yet open.
     */
    fun purchaseAction(): PurchaseAction {
        val p = _state.value.product ?: return PurchaseAction.UNAVAILABLE
        if (p.vendor_window_shopper) return PurchaseAction.DISPLAY_ONLY
        val mi = p.asMenuItem()
        val today = MenuWindow.todayMenuKey()
        // Checks run in order: display-only first, then today's availability, then the window
        // state, and stock last. An out-of-stock item outside its window therefore still shows
        // PRE_ORDER or CLOSED.
        if (!MenuWindow.itemAvailableOn(mi, today)) return PurchaseAction.PRE_ORDER
        return when (MenuWindow.menuWindowStatus(mi).state) {
            MenuWindow.WindowState.BEFORE -> PurchaseAction.PRE_ORDER
            MenuWindow.WindowState.CLOSED -> PurchaseAction.CLOSED
            else -> if (p.stock_count <= 0) PurchaseAction.OUT_OF_STOCK else PurchaseAction.ADD
        }
    }
}
