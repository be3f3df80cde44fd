package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiCategory
import shop.vybz.market.core.network.ApiProduct

/** One category with its products. */
data class HomeRow(
    val category: ApiCategory,
    val products: List<ApiProduct>,
)
