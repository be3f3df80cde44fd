package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ApiVendorProfile

/**
 * State for the vendor storefront: products of one vendorId, an optional
 * profile header and the favorite toggle state.
 *
 * Items in the "restaurant-menu" category are exposed via [menuDishes]; the
 * rest of [products] is the regular catalog exposed via [filtered]. The
 * category filter applies only to [filtered].
 */
data class StoreUiState(
    val vendorId: Long? = null,
    val loading: Boolean = false,
    val profile: ApiVendorProfile? = null,
    val products: List<ApiProduct> = emptyList(),
    val query: String = "",
    val category: String? = null,

    // Favorite state and whether a favorite toggle is in progress
    val isFavorite: Boolean = false,
    val favoriteBusy: Boolean = false,

    val error: String? = null,
) {
    /** Regular catalog (no restaurant-menu items), filtered by category and query. */
    val filtered: List<ApiProduct>
        get() = products
            .filter { it.category != "restaurant-menu" }
            .filter { category == null || it.category == category }
            .filter {
                // A blank or whitespace-only query keeps every item. Otherwise an item matches
                // when its name, brand or description contains the query, ignoring case, and a
                // null brand or description never matches. The query is not trimmed, so " tea"
                // only matches text containing that leading space.
                query.isBlank() ||
                    it.name.contains(query, ignoreCase = true) ||
                    (it.brand?.contains(query, ignoreCase = true) == true) ||
                    (it.description?.contains(query, ignoreCase = true) == true)
            }
            .sortedClientSide(ProductSort.FEATURED)

    /** Restaurant menu dishes; empty when the vendor has none. */
    val menuDishes: List<ApiProduct>
        get() = products.filter { it.category == "restaurant-menu" }
}
