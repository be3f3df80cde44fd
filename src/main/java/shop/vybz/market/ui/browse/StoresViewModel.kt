/*
 * Holds the stores tab as one Compose State snapshot that every loader replaces through copy.
 * refresh fetches the avenue list first, then re-runs the loader that matches the current mode.
 * search, loadFeatured and loadAvenue each set mode and loading before their request, then clear
 * loading on success or failure, turning exceptions into a message via ErrorMessages and the
 * client's moshi. Each call launches its own coroutine, so overlapping loads are not cancelled and
 * the last one to finish sets vendors.
 */
package shop.vybz.market.ui.browse

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.ErrorMessages

/**
 * Stores tab — featured vendors by default; search box swaps to a vendor
 * search; and avenue chip filter loads the avenue's lanes plus its vendors.
 */
class StoresViewModel(app: Application) : AndroidViewModel(app) {
    private val client = CustomerGraph.apiClient(app)
    private val api = client.api
    private val analytics = CustomerGraph.analytics(app)

    private val _state = mutableStateOf(StoresUiState())
    val state: State<StoresUiState> = _state

    /**
     * Loading starts on construction, so the UI gets avenues and a first vendor list without
     * calling anything.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                val avenues = api.avenues().avenues
                // If the avenue request throws, no mode loader runs and the current vendors stay
                // on screen beside the error.
                _state.value = _state.value.copy(loading = false, avenues = avenues)
                when (_state.value.mode) {
                    StoresUiState.Mode.FEATURED -> loadFeatured()
                    StoresUiState.Mode.SEARCH   -> search(_state.value.query)
                    // In AVENUE mode with lane "y", the same lane filter is reapplied; a null
                    // avenue falls back to featured inside loadAvenue.
                    StoresUiState.Mode.AVENUE   -> loadAvenue(_state.value.avenue, _state.value.lane)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    fun setQuery(value: String) {
        // Only stores the text; nothing is fetched until search is called.
        _state.value = _state.value.copy(query = value)
    }

    fun search(q: String) {
        // Logged with the untrimmed query before the request, so failed searches are counted too.
        analytics.event("search", metadata = mapOf("q" to q, "source" to "mobile_stores"))
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, mode = StoresUiState.Mode.SEARCH, error = null)
            try {
                val r = api.vendorSearch(q = q.trim())
                _state.value = _state.value.copy(vendors = r.vendors, loading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    fun loadFeatured() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, mode = StoresUiState.Mode.FEATURED, error = null)
            try {
                // The state is read after the request, so a query typed while it loads is kept.
                val vendors = api.featuredVendors(limit = 24).vendors
                _state.value = _state.value.copy(loading = false, vendors = vendors)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    fun loadAvenue(avenue: String?, lane: String? = null) {
        if (avenue == null) {
            _state.value = _state.value.copy(mode = StoresUiState.Mode.FEATURED)
            // loadFeatured sets FEATURED mode again when its coroutine starts.
            loadFeatured()
            return
        }
        analytics.event("avenue_view", metadata = mapOf("avenue" to avenue))
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, mode = StoresUiState.Mode.AVENUE, avenue = avenue, lane = lane, error = null)
            try {
                // Lanes are fetched before vendors, one after the other; if either fails, neither
                // lanes nor vendors change.
                val lanesResp = api.lanes(avenue)
                val vendors = if (lane != null) {
                    // The lane filter runs on the client over the avenue's full result, so with
                    // vendors in lanes "a" and "b", lane "a" keeps only the "a" vendors.
                    api.vendorSearch(avenue = avenue).vendors.filter { it.lane == lane }
                } else {
                    api.vendorSearch(avenue = avenue).vendors
                }
                // Lanes and vendors are written in one copy, so the screen never pairs new lanes
                // with the previous avenue's vendors.
                _state.value = _state.value.copy(vendors = vendors, lanes = lanesResp.lanes, loading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }
}
