/*
 * Holds the state of the store browsing screen: the current mode, search text, chosen avenue and
 * lane, the loaded vendors, avenues and lanes, and any loading or error status.
 */
package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiAvenue
import shop.vybz.market.core.network.ApiLane
import shop.vybz.market.core.network.ApiVendorSummary

data class StoresUiState(
    val loading: Boolean = false,
    val mode: Mode = Mode.FEATURED,
    val query: String = "",
    val avenue: String? = null,
    val lane: String? = null,
    val vendors: List<ApiVendorSummary> = emptyList(),
    val avenues: List<ApiAvenue> = emptyList(),
    val lanes: List<ApiLane> = emptyList(),
    val error: String? = null,
) {
    /**
     * A new state starts in FEATURED mode.
     */
    enum class Mode { FEATURED, SEARCH, AVENUE }
}
