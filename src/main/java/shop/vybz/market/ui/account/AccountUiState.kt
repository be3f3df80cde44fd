/*
 * Immutable snapshot of the account screen: a loading flag, optional error and message text, a
 * nullable profile, and collections that default to empty values rather than null.
 */
package shop.vybz.market.ui.account

import shop.vybz.market.core.network.FavoriteStore
import shop.vybz.market.core.network.Profile
import shop.vybz.market.core.network.ReorderSubscription
import shop.vybz.market.core.network.SavedAddress
import shop.vybz.market.core.network.SavedListsResponse
import shop.vybz.market.core.network.SupportTicket

data class AccountUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val profile: Profile? = null,
    val addresses: List<SavedAddress> = emptyList(),
    val savedLists: SavedListsResponse = SavedListsResponse(),
    val favorites: List<FavoriteStore> = emptyList(),
    val subscriptions: List<ReorderSubscription> = emptyList(),
    val tickets: List<SupportTicket> = emptyList(),
)
