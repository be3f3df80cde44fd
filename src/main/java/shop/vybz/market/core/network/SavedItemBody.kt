/*
 * Holds a product id, list type and optional option key.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SavedItemBody(
    val product_id: Long,
    val list_type: String,
    val option_key: String? = null
)
