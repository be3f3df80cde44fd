package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiDishOption

/** A single labelled group of dish options (key + label + items). */
data class DishOptionGroup(val key: String, val label: String, val items: List<ApiDishOption>)
