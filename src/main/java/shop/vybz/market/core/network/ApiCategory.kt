/*
 * Category record with defaults for the non-null id, name and product_count; description,
 * parent_id and icon may be null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiCategory(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val parent_id: String? = null,
    val icon: String? = null,
    val product_count: Int = 0,
)
