package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * A product nested inside a saved item. All fields have defaults.
 */
@JsonClass(generateAdapter = true)
data class SavedItemProduct(
    val id: Long = 0,
    val name: String = "",
    val price: Long = 0,
    val image_url: String? = null,
    val status: String? = null
)
