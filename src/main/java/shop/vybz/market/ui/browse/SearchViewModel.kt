/*
 * Runs product search, keeping query, filters, results and paging flags in one Compose state
 * object. Every search, whether fresh or the next page, goes through fetchPage, which cancels the
 * request still running before launching a new one. Brand and audience facet options load once at
 * construction and are kept across reset. Sorting is applied client-side and never triggers a
 * fetch.
 */
package shop.vybz.market.ui.browse

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.ErrorMessages

/**
 * Search state: query, filters, sort and server-side paged results.
 */
class SearchViewModel(app: Application) : AndroidViewModel(app) {
    private val client = CustomerGraph.apiClient(app)
    private val api = client.api
    private val analytics = CustomerGraph.analytics(app)
    val pageSize = 20

    private val _state = mutableStateOf(SearchUiState())
    val state: State<SearchUiState> = _state

    /** The search in flight, cancelled by the next one so an older answer never lands after it. */
    private var searchJob: Job? = null

    init {
        // Both calls must succeed before either value is stored, so if facets fails, the brands
        // already fetched are dropped too.
        viewModelScope.launch {
            try {
                val brands = api.brands().brands
                val facets = api.audienceFacets()
                _state.value = _state.value.copy(
                    brands = brands,
                    facets = facets
                )
            } catch (e: Exception) {
                // Brand and facet options stay empty when they fail to load.
            }
        }
    }

    /**
     * Only stores the text; nothing is fetched until submit.
     */
    fun setQuery(value: String) { _state.value = _state.value.copy(query = value) }

    /** Resets the search, keeping the loaded brand and facet options. */
    fun reset() { _state.value = SearchUiState(brands = _state.value.brands, facets = _state.value.facets) }

    /** Logs the search analytics event and runs a fresh search. */
    fun submit() {
        // Trimmed the same way as the q sent by fetchPage.
        val q = _state.value.query.trim()
        analytics.event(
            "search",
            metadata = mapOf("q" to q, "source" to "mobile_search")
        )
        fetchPage(resetOffset = true)
    }

    fun setFilter(key: String, value: String?) {
        val filters = _state.value.filters.toMutableMap()
        // A null or blank value removes the key, so neither the request nor hasActiveFilters sees
        // an empty entry.
        if (value.isNullOrBlank()) filters.remove(key) else filters[key] = value
        _state.value = _state.value.copy(filters = filters)
        fetchPage(resetOffset = true)
    }

    /**
     * No refetch here: display reorders the rows already held.
     */
    fun setSort(sort: ProductSort) { _state.value = _state.value.copy(sort = sort) }

    fun clearFilters() {
        _state.value = _state.value.copy(filters = emptyMap())
        fetchPage(resetOffset = true)
    }

    fun loadMore() {
        val s = _state.value
        // Skips while any fetch is running or after the last page, so scrolling cannot stack
        // duplicate page requests.
        if (!s.loading && !s.loadingMore && !s.endReached) fetchPage(resetOffset = false)
    }

    private fun fetchPage(resetOffset: Boolean) {
        val s = _state.value
        // The next page starts at the row count already held: after two full pages of 20, it asks
        // for offset 40.
        val offset = if (resetOffset) 0 else s.results.size
        // The request below reads filters and query from the snapshot s, taken before this copy.
        _state.value = s.copy(
            loading = resetOffset,
            loadingMore = !resetOffset,
            error = null
        )
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                val page = api.products(
                    status = "active",
                    category = s.category,
                    avenue = s.avenue,
                    brand = s.brand,
                    imported = if (s.importedOnly) "true" else null,
                    ageGroup = s.ageGroup,
                    gender = s.gender,
                    seasonEvent = s.seasonEvent,
                    q = s.query.trim().ifBlank { null },
                    limit = pageSize,
                    offset = offset
                ).products
                // Appends to the current results, not to the snapshot. A page shorter than
                // pageSize, such as 7 of 20, sets endReached, while an exact multiple of 20 needs
                // one more fetch that comes back empty.
                _state.value = _state.value.copy(
                    results = if (resetOffset) page else _state.value.results + page,
                    loading = false,
                    loadingMore = false,
                    endReached = page.size < pageSize,
                    submitted = true
                )
            } catch (e: CancellationException) {
                // Rethrown so a job cancelled by a newer search ends quietly instead of setting
                // error.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = ErrorMessages.forThrowable(e, client.moshi)
                )
            }
        }
    }
}
