/*
 * Holds the home screen's state: a loading flag, optional error text, and the lists the screen
 * shows.
 */
package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiCategory
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ApiVendorSummary

/**
 * The defaults start in loading with every list empty.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val tiles: List<ApiCategory> = emptyList(),
    val todaysDishes: List<ApiProduct> = emptyList(),
    val featuredStores: List<ApiVendorSummary> = emptyList(),
    val rows: List<HomeRow> = emptyList(),
)
