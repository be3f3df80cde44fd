/*
 * Wraps the category list, which defaults to empty when absent.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CategoriesResponse(
    val categories: List<ApiCategory> = emptyList(),
)
