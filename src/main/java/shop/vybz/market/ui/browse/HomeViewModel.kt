/*
 * Loads the home screen's data and publishes it as one Compose-observable HomeUiState. Refresh
 * runs from init and can be called again. It marks loading, fetches categories, featured vendors,
 * today's dishes and per-category product rows in one coroutine, then replaces the whole state on
 * success or failure.
 */
package shop.vybz.market.ui.browse

import android.app.Application
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.ErrorMessages

class HomeViewModel(app: Application) : AndroidViewModel(app) {
    private val api = CustomerGraph.apiClient(app).api
    /**
     * Only this class writes the mutable state; the UI reads it through the read-only state
     * property.
     */
    private val _state = mutableStateOf(HomeUiState())
    val state: State<HomeUiState> = _state

    init { refresh() }

    fun refresh() {
        // copy keeps the previous tiles and rows visible during loading and clears any old error.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // Top-level shop categories (no parent), non-empty only.
                val top = api.categories().categories
                    .filter { it.parent_id == null && it.product_count > 0 }
                // Vendors and today's menu are best-effort: a failed fetch leaves them empty.
                val vendors = try { api.featuredVendors(limit = 8).vendors } catch (_: Exception) { emptyList() }
                val todayMenu = try {
                    todayDishes(api.products(status = "active", category = "restaurant-menu").products)
                } catch (_: Exception) { emptyList() }
                // Restaurant-menu gets no row of its own; its products only reach the UI through
                // todaysDishes.
                val builtRows = top.filter { it.id != "restaurant-menu" }.map { cat ->
                    val restaurantScope = if (cat.id == "food") "restaurant-menu" else null
                    // Fetches run one category at a time, and any failure here aborts the whole
                    // load into the outer catch.
                    val p = api.products(
                        category = cat.id,
                        excludeCategory = restaurantScope,
                        limit = 8
                    )
                    HomeRow(cat, p.products)
                }.filter { it.products.isNotEmpty() }
                // tiles still lists every top category, including those whose row was dropped
                // as empty.
                _state.value = HomeUiState(
                    loading = false, tiles = top, todaysDishes = todayMenu,
                    featuredStores = vendors, rows = builtRows
                )
            } catch (e: Exception) {
                Log.e("VybzHome", "home load failed", e)
                // The fresh state drops the tiles and rows from any earlier successful load.
                _state.value = HomeUiState(loading = false,
                    error = ErrorMessages.forThrowable(e, null))
            }
        }
    }
}
