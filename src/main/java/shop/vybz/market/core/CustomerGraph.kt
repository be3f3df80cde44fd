/*
 * Lazily creates one API client, one cart store and one analytics tracker per process, using
 * double-checked locking on this object. The volatile field read returns an existing instance, and
 * the synchronized block checks again before creating one. The cart store and the tracker both
 * reach the network through apiClient, so whichever runs first creates the client.
 */
package shop.vybz.market.core

import android.content.Context
import kotlinx.coroutines.runBlocking
import shop.vybz.market.core.analytics.AnalyticsTracker
import shop.vybz.market.core.cart.CartStore
import shop.vybz.market.core.cart.cartSyncBody
import shop.vybz.market.core.network.ApiClient

/**
 * Process-wide singletons for the API client, cart store and analytics tracker.
 */
object CustomerGraph {
    @Volatile private var client: ApiClient? = null
    @Volatile private var cart: CartStore? = null
    @Volatile private var analytics: AnalyticsTracker? = null

    fun apiClient(context: Context): ApiClient {
        return client ?: synchronized(this) {
            client ?: ApiClient.fromContext(context.applicationContext).also { client = it }
        }
    }

    fun cartStore(context: Context): CartStore {
        return cart ?: synchronized(this) {
            cart ?: run {
                // Calling apiClient here re-enters the same monitor, which Kotlin's synchronized
                // allows, so this does not deadlock.
                val api = apiClient(context.applicationContext)
                CartStore(context.applicationContext).apply {
                    syncHook = { lines ->
                        if (syncEnabled) {
                            try {
                                // runBlocking holds the thread that invokes the hook until
                                // syncCart returns. Any exception is swallowed.
                                runBlocking { api.api.syncCart(cartSyncBody(lines)) }
                            } catch (_: Exception) {
                                // Best-effort optional backend sync
                            }
                        }
                    }
                }.also { cart = it }
            }
        }
    }

    fun analytics(context: Context): AnalyticsTracker {
        return analytics ?: synchronized(this) {
            analytics ?: AnalyticsTracker(
                apiProvider = {
                    try {
                        // The provider yields null instead of throwing when the client cannot be
                        // created.
                        apiClient(context).api
                    } catch (_: Exception) {
                        null
                    }
                },
            ).also { analytics = it }
        }
    }
}
