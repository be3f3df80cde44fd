package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * Both lists default to empty when the API omits them.
 */
@JsonClass(generateAdapter = true)
data class SavedListsResponse(val wishlist: List<SavedItem> = emptyList(), val save_for_later: List<SavedItem> = emptyList())
