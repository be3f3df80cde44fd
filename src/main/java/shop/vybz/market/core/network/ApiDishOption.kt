package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** One dish a menu item can be served with, or a side. */
@JsonClass(generateAdapter = true)
data class ApiDishOption(
    val name: String? = null,
    val description: String? = null,
    val image_url: String? = null,
)
