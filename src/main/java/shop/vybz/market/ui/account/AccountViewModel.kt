/*
 * Holds the account screen's state in one Compose state value and changes it from coroutines on
 * the view model scope. refresh takes the profile from the current session, then loads five
 * sections in turn, and each section keeps its last value if its load fails. Each action calls one
 * endpoint, then fetches the affected section again and copies it into the state, or turns the
 * exception into readable text in the error slot. updateProfile and saveAddress also pass null or
 * that text to onDone, while moveToCart and toggleWishlist return a result to the caller at once.
 */
package shop.vybz.market.ui.account

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.cart.AddToCartRequest
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ErrorMessages
import shop.vybz.market.core.network.SavedAddress
import shop.vybz.market.core.network.SavedItem
import shop.vybz.market.core.network.SavedItemBody
import shop.vybz.market.core.network.TicketBody
import shop.vybz.market.core.network.TicketReplyBody

/**
 * Account hub state: profile contact details, addresses, saved lists, favourite stores,
 * reorder subscriptions and support tickets.
 */
class AccountViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Its api, sessions and moshi are all used below; moshi is passed to ErrorMessages to build
     * error text.
     */
    internal val client = CustomerGraph.apiClient(app)

    private val api = client.api
    /**
     * Kept private and exposed read-only below; every write swaps in a whole new copy, so
     * observers see each change.
     */
    private val _state = mutableStateOf(AccountUiState())
    val state: State<AccountUiState> = _state

    /** Load/refresh the surface sections for the signed-in customer. */
    fun refresh() {
        val session = client.sessions.current
        // Signed out: the state is reset to a fresh AccountUiState, which drops any sections
        // loaded for an earlier customer.
        if (session == null) {
            _state.value = AccountUiState(loading = false, profile = null)
            return
        }
        // The spinner shows only when no profile is on screen yet; a refresh while a profile is
        // shown keeps loading false, so existing content stays visible during the network calls.
        _state.value = _state.value.copy(loading = _state.value.profile == null, profile = session.profile)
        viewModelScope.launch {
            // Runs one section load, keeping the previous value when it fails.
            suspend fun <T> soft(block: suspend () -> T, fallback: T): T =
                try {
                    block()
                } catch (e: Exception) {
                    fallback
                }

            // The five section loads run one after another, falling back to this snapshot, and the
            // result is written over the state as it is then, so changes made meanwhile are kept.
            val current = _state.value
            // Each rail section fails independently — one outage shows the rest.
            val addresses = soft({ api.addresses() }, current.addresses)
            val savedLists =
                soft({ api.savedItems() }, current.savedLists)
            val stores =
                soft({ api.favoriteStores() }, current.favorites)
            val subscriptions =
                soft({ api.reorderSubscriptions().subscriptions }, current.subscriptions)
            val tickets =
                soft({ api.supportTickets() }, current.tickets)
            _state.value = _state.value.copy(
                loading = false,
                addresses = addresses,
                savedLists = savedLists,
                favorites = stores,
                subscriptions = subscriptions,
                tickets = tickets,
            )
        }
    }

    /**
     * Clears both slots together, so whichever kind of banner is showing is dismissed.
     */
    fun clearMessage() {
        _state.value = _state.value.copy(message = null, error = null)
    }

    /** Surface an action-originated error through the shared error slot. */
    fun notifyError(message: String) {
        // The message is cleared so that only the error shows.
        _state.value = _state.value.copy(error = message, message = null)
    }

    /** Save display name (optional) and WhatsApp contact number. */
    fun updateProfile(name: String, whatsapp: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // A blank name is left out of the body entirely, while the number is always sent
                // trimmed, even when empty.
                val body = buildMap {
                    if (name.isNotBlank()) put("name", name.trim())
                    put("whatsapp_number", whatsapp.trim())
                }
                val updated = api.updateProfile(body)
                // Storing the reply in the session means a later refresh, which reads
                // session.profile, shows the saved details.
                client.sessions.setProfile(updated)
                _state.value = _state.value.copy(
                    profile = updated,
                    message = "Contact details saved.",
                    error = null,
                )
                onDone(null)
            } catch (e: Exception) {
                // The same text goes to the state and to onDone, so the caller can show it next to
                // its form.
                val message = ErrorMessages.forThrowable(e, client.moshi)
                _state.value = _state.value.copy(error = message)
                onDone(message)
            }
        }
    }

    /** Create (existingId == null) or update a saved address. */
    fun saveAddress(existingId: Long?, form: SavedAddress, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // A blank label is sent as null; every other field is sent exactly as the form
                // holds it.
                val body = addressPayload(form)
                // The response is ignored and the whole list is fetched again below; if the save
                // succeeds but that fetch fails, the catch still reports an error.
                if (existingId == null) api.createAddress(body) else api.updateAddress(existingId, body)
                _state.value = _state.value.copy(
                    addresses = api.addresses(),
                    message = "Address saved.",
                    error = null,
                )
                onDone(null)
            } catch (e: Exception) {
                val message = ErrorMessages.forThrowable(e, client.moshi)
                _state.value = _state.value.copy(error = message)
                onDone(message)
            }
        }
    }

    /**
     * There is no success message; the change shows only through the fetched list.
     */
    fun deleteAddress(id: Long) {
        viewModelScope.launch {
            try {
                api.deleteAddress(id)
                _state.value = _state.value.copy(addresses = api.addresses())
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    /** Flat address columns sent to the create/update address endpoints. */
    private fun addressPayload(form: SavedAddress): Map<String, Any?> = mapOf(
        "label" to form.label?.ifBlank { null },
        "full_name" to form.full_name,
        "phone" to form.phone,
        "email" to form.email,
        "address" to form.address,
        "city" to form.city,
        "country" to form.country,
        "lat" to form.lat,
        "lng" to form.lng,
    )

    /** Add saved item to cart; stays on the list. Null return = success. */
    fun moveToCart(item: SavedItem): String? {
        val product = item.product
        // A missing product or any status other than "active" is refused before the cart is
        // touched.
        if (product == null || product.status != "active") {
            return "This item is no longer available."
        }
        val cart = CustomerGraph.cartStore(getApplication())
        // Only id, name, price and image are copied from the saved product, and stock_count is
        // fixed at 1.
        val request = AddToCartRequest(
            product = ApiProduct(
                id = product.id,
                name = product.name,
                price = product.price,
                stock_count = 1,
                image_url = product.image_url,
            ),
        )
        // Runs on the caller's thread and turns cart.add's Boolean into null or an error text; the
        // item stays on its saved list.
        return if (cart.add(request)) null else "Couldn't add this item right now."
    }

    fun removeSaved(item: SavedItem) {
        viewModelScope.launch {
            try {
                api.deleteSavedItem(item.id)
                _state.value = _state.value.copy(savedLists = api.savedItems())
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    /**
     * Only the item id is sent, and the saved lists are fetched again to show where it ended up.
     */
    fun moveList(item: SavedItem) {
        viewModelScope.launch {
            try {
                api.moveSavedItem(item.id)
                _state.value = _state.value.copy(savedLists = api.savedItems())
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    /** Save/Remove Wishlist toggle for a product. Returns "auth" when signed out. */
    fun toggleWishlist(productId: Long, currentlySaved: Boolean): String? {
        // "auth" is returned before anything is launched; null means only that the request
        // started, and failures arrive later through the error slot.
        if (client.sessions.current == null) return "auth"
        viewModelScope.launch {
            try {
                if (currentlySaved) {
                    // The lookup uses the wishlist already in the state; if the product isn't
                    // there, nothing is deleted but the lists are still fetched again.
                    val existing =
                        _state.value.savedLists.wishlist.find { it.product_id == productId }
                    if (existing != null) api.deleteSavedItem(existing.id)
                } else {
                    api.addSavedItem(
                        SavedItemBody(product_id = productId, list_type = "wishlist"),
                    )
                }
                _state.value = _state.value.copy(savedLists = api.savedItems())
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
        return null
    }

    /**
     * The status string is sent unchanged, and the subscriptions are then fetched again.
     */
    fun setSubscriptionStatus(id: Long, status: String) {
        viewModelScope.launch {
            try {
                api.updateReorderSubscription(id, mapOf("status" to status))
                _state.value = _state.value.copy(
                    subscriptions = api.reorderSubscriptions().subscriptions,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    fun createTicket(subject: String, body: String) {
        viewModelScope.launch {
            try {
                // Subject and body are trimmed but not checked for emptiness here.
                api.createTicket(TicketBody(subject.trim(), body.trim()))
                // Unlike updateProfile, this sets a message without clearing an earlier error.
                _state.value = _state.value.copy(
                    tickets = api.supportTickets(),
                    message = "Ticket sent \u2014 we'll reply by email.",
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }

    fun replyTicket(ticketId: Long, body: String) {
        viewModelScope.launch {
            try {
                api.replyTicket(ticketId, TicketReplyBody(body.trim()))
                // As with createTicket, any earlier error stays in place next to this message.
                _state.value = _state.value.copy(
                    tickets = api.supportTickets(),
                    message = "Reply sent.",
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = ErrorMessages.forThrowable(e, client.moshi))
            }
        }
    }
}
