package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.FacetsResponse

/** UI state for [SearchScreen]: filters plus paged results. */
data class SearchUiState(
    val query: String = "",
    /** Active filters, keyed by request param. */
    val filters: Map<String, String> = emptyMap(),
    val results: List<ApiProduct> = emptyList(),
    /** Client-side re-order of the fetched rows. */
    val sort: ProductSort = ProductSort.FEATURED,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val endReached: Boolean = false,
    val error: String? = null,
    /** True once a search has completed. */
    val submitted: Boolean = false,
    /** Brand options, loaded once at start. */
    val brands: List<String> = emptyList(),
    /** Audience facets; null until loaded. */
    val facets: FacetsResponse? = null
) {
    val category get() = filters["category"]
    val avenue get() = filters["avenue"]
    val brand get() = filters["brand"]
    val ageGroup get() = filters["age_group"]
    val gender get() = filters["gender"]
    val seasonEvent get() = filters["season_event"]
    /**
     * Any value other than exactly "true" counts as off.
     */
    val importedOnly get() = filters["imported"] == "true"
    /**
     * Blank values and "false" do not count as active, so an imported flag set to "false" leaves
     * this false.
     */
    val hasActiveFilters get() = filters.values.any { !it.isNullOrBlank() && it != "false" }

    /** Visible rows after the client-side sort. */
    val display: List<ApiProduct> get() = results.sortedClientSide(sort)
}
