package shop.vybz.market.ui.browse

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.ApiCategory
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ErrorMessages

/// Browse data layer: loads and paginates the children and products of
/// categories, keyed by `category_id`.
class CategoryViewModel(app: Application) : AndroidViewModel(app) {
    companion object {
        /// Products requested per page.
        const val pageSize = 20
    }

    private val client = CustomerGraph.apiClient(app)
    private val api = client.api

    /// State keyed by category id.
    val states: SnapshotStateMap<String, UiState> = mutableStateMapOf<String, UiState>()
    /**
     * Unknown ids get an empty default, which is not stored.
     */
    fun stateFor(categoryId: String): UiState = states[categoryId] ?: UiState()
    fun load(categoryId: String, name: String) {
        // Only a state that already holds products skips the fetch. An error or an empty result is
        // fetched again.
        if (states[categoryId]?.run { products.isNotEmpty() } == true) return
        states[categoryId] = UiState(name = name, loading = true)
        viewModelScope.launch {
            try {
                val r = api.categories()
                // All categories are fetched and filtered here. Child categories with no products
                // are hidden.
                val kids = r.categories.filter { it.parent_id == categoryId && it.product_count > 0 }
                val prods = api.products("active", categoryId, limit = pageSize).products
                // A page shorter than pageSize marks the end. If the last page is exactly full,
                // one more empty request is needed to learn that.
                states[categoryId] = UiState(
                    name = name,
                    children = kids,
                    products = prods,
                    endReached = prods.size < pageSize,
                )
            } catch (e: Exception) {
                states[categoryId] = UiState(name = name, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }
    /// Client-side sort: re-emit the state with a new sort key.
    fun setSort(categoryId: String, sort: ProductSort) {
        val cur = states[categoryId] ?: return
        // Changing the sort does not refetch. display re-sorts the products already fetched.
        states[categoryId] = cur.copy(sort = sort)
    }

    fun loadMore(categoryId: String) {
        val cur = states[categoryId] ?: return
        // Only one request runs at a time, and none after the end, so page offsets never overlap.
        if (cur.loading || cur.loadingMore || cur.endReached) return
        states[categoryId] = cur.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                // The offset equals the number of products held, because each page is appended in
                // order.
                val prods = api.products(
                    "active",
                    categoryId,
                    limit = pageSize,
                    offset = cur.products.size,
                ).products
                // The state is read again here, so a sort chosen while the page loaded is kept.
                states[categoryId] = stateFor(categoryId).copy(
                    products = cur.products + prods,
                    loadingMore = false,
                    endReached = prods.size < pageSize,
                    error = null,
                )
            } catch (e: Exception) {
                // Loaded products stay and endReached is unchanged, so another loadMore retries
                // the same offset.
                states[categoryId] = stateFor(categoryId).copy(loadingMore = false, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    /// Display products = fetched products sorted client-side by `sort`,
    /// derived from state so it always matches the fetched set.
    data class UiState(
        val name: String = "",
        val children: List<ApiCategory> = emptyList(),
        val products: List<ApiProduct> = emptyList(),
        val sort: ProductSort = ProductSort.FEATURED,
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val endReached: Boolean = false,
        val error: String? = null,
    ) {
        /// What grids/rows render: a sorted copy of the fetched products.
        val display: List<ApiProduct> get() = products.sortedClientSide(sort)
    }
}
