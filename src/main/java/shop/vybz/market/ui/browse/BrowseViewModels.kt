package shop.vybz.market.ui.browse

import java.util.Calendar
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.pricing.Pricing
import shop.vybz.market.util.MenuWindow

/// Client-side sorting of the products already fetched. FEATURED keeps
/// the server order.
fun List<ApiProduct>.sortedClientSide(sort: ProductSort): List<ApiProduct> {
    // Price sorts use the effective price rather than the raw `price`.
    return when (sort) {
        // FEATURED returns the receiver itself, so the server order stays as fetched.
        ProductSort.FEATURED -> this
        ProductSort.PRICE_LOW -> sortedBy { Pricing.effectivePrice(it) }
        ProductSort.PRICE_HIGH -> sortedByDescending { Pricing.effectivePrice(it) }
        // Lowercased keys make name order ignore case. sortedBy is stable, so equal names keep
        // their fetched order.
        ProductSort.NAME_ASC -> sortedBy { it.name.lowercase() }
        ProductSort.NAME_DESC -> sortedByDescending { it.name.lowercase() }
    }
}

/// Only the dishes available on today's menu day, ordered by
/// MenuWindow's day comparator for today. `now` is explicit so this is
/// unit-testable without a device clock.
fun todayDishes(
    products: List<ApiProduct>,
    now: Calendar = Calendar.getInstance(),
): List<ApiProduct> {
    // Computed once, so the filter and the comparator use the same day key.
    val todayKey = MenuWindow.todayMenuKey(now)
    return products
        .filter { MenuWindow.itemAvailableOn(it.asMenuItem(), todayKey) }
        .sortedWith(MenuWindow.daySortComparator(todayKey) { it.asMenuItem() })
}

fun ApiProduct.asMenuItem(): MenuWindow.MenuWindowItem =
    object : MenuWindow.MenuWindowItem {
        override val menuDays: List<String>? = this@asMenuItem.menu_days
        override val menuTimes: MenuWindow.MenuTimeWindow? =
            this@asMenuItem.menu_times?.let { t ->
                val s = t.start
                val e = t.end
                // A window needs both ends. If either end is missing, the item gets no time
                // window, as if menu_times were absent.
                if (s != null && e != null) MenuWindow.MenuTimeWindow(s, e) else null
            }
    }
