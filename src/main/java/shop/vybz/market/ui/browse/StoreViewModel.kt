/*
 * Loads one vendor's storefront (profile, active products and favorite status) into a single
 * Compose state that the screen reads. load resets the state for a new vendor and fetches the
 * profile and products in a coroutine, then calls refreshFavorite. Each async result is written
 * only if the state's vendor id still matches, so a later load takes over from an earlier one.
 * toggleFavorite changes the favorite on the server, and a busy flag blocks repeat taps.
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
import shop.vybz.market.core.network.ApiClient
import shop.vybz.market.core.network.CustomerApi
import shop.vybz.market.core.network.ErrorMessages
import shop.vybz.market.core.network.VendorIdBody

class StoreViewModel(app: Application) : AndroidViewModel(app) {
    private val client: ApiClient = CustomerGraph.apiClient(app)
    private val api: CustomerApi = client.api
    private val analytics: AnalyticsTracker = CustomerGraph.analytics(app)

    private val _state: MutableState<StoreUiState> = mutableStateOf(StoreUiState())
    val state: State<StoreUiState> = _state

    fun load(vendorId: Long) {
        // Skips reloading when the same vendor is already shown with a profile; a failed load or
        // one still in flight has no profile, so calling again starts over.
        if (_state.value.vendorId == vendorId && _state.value.profile != null) return
        // Replaces the whole state, which drops the previous store's query, category, favorite
        // flag and error.
        _state.value = StoreUiState(vendorId = vendorId, loading = true)
        analytics.event("vendor_storefront_view", vendorId)
        viewModelScope.launch {
            try {
                // If this call fails, the products are never fetched and the outer catch shows an
                // error instead of the store.
                val profile = api.vendorProfile(vendorId)
                // A failed product listing still shows the store profile.
                val products = try {
                    api.products(
                        status = "active",
                        vendorId = vendorId,
                    ).products
                } catch (_: Exception) { emptyList() }
                // A store opened since this load started keeps its own state.
                if (_state.value.vendorId != vendorId) return@launch
                _state.value = _state.value.copy(loading = false, profile = profile, products = products)
                // Runs after the new vendor's state is stored, so its own vendor id check matches
                // this load.
                refreshFavorite()
            } catch (t: Exception) {
                if (_state.value.vendorId != vendorId) return@launch
                _state.value = _state.value.copy(loading = false, error = ErrorMessages.forThrowable(t, client.moshi))
            }
        }
    }

    private fun refreshFavorite() {
        val vid = _state.value.vendorId ?: return
        viewModelScope.launch {
            // Any failure reports the store as not favorite rather than showing an error.
            val on = try { api.favoriteStores().any { it.vendor_id == vid } } catch (_: Exception) { false }
            if (_state.value.vendorId == vid) _state.value = _state.value.copy(isFavorite = on)
        }
    }

    fun setQuery(value: String) { _state.value = _state.value.copy(query = value) }
    fun setCategory(category: String?) { _state.value = _state.value.copy(category = category) }

    /** Returns "auth" if not signed in, else null. */
    fun toggleFavorite(): String? {
        val s = _state.value
        val vid = s.vendorId ?: return null
        // "auth" tells the caller the user must sign in, and no request is made.
        if (client.sessions.current == null) return "auth"
        // Ignores taps while an earlier toggle is still running.
        if (s.favoriteBusy) return null
        _state.value = s.copy(favoriteBusy = true)
        viewModelScope.launch {
            try {
                // Uses the snapshot taken at the tap, so the request matches what the user saw
                // then.
                if (s.isFavorite) {
                    api.deleteFavoriteStore(vid)
                    _state.value = _state.value.copy(isFavorite = false, favoriteBusy = false)
                } else {
                    api.addFavoriteStore(VendorIdBody(vid))
                    _state.value = _state.value.copy(isFavorite = true, favoriteBusy = false)
                }
            } catch (t: Exception) {
                // On failure only the busy flag is cleared and isFavorite keeps its previous
                // value.
                _state.value = _state.value.copy(favoriteBusy = false)
                ErrorMessages.forThrowable(t, client.moshi)
            }
        }
        return null
    }
}
