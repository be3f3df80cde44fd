package shop.vybz.market

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.analytics.AnalyticsTracker
import shop.vybz.market.core.network.ApiClient
import shop.vybz.market.core.session.SessionManager
import shop.vybz.stubs.StubBackend

/**
 * Starts each test from a fresh app against the stub backend's seed state. Robolectric runs the tests of a
 * run in one process, so the app's process-wide singletons (CustomerGraph, the DataStore delegates) are
 * dropped here as a new process would start without them. Must run before the activity rule (order = 0).
 */
class FreshApp : ExternalResource() {
    val stub: StubBackend = StubBackend.shared()

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    override fun before() {
        // The previous test's calls may still be in flight: with no session left in its graph they can
        // neither refresh nor clear a session, so they never reach the DataStores dropped below.
        (field(CustomerGraph::class.java, "client").get(null) as ApiClient?)?.let {
            @Suppress("UNCHECKED_CAST")
            (field(SessionManager::class.java, "_session").get(it.sessions) as MutableStateFlow<Any?>).value = null
        }
        (field(CustomerGraph::class.java, "analytics").get(null) as AnalyticsTracker?)?.let {
            (field(AnalyticsTracker::class.java, "scope").get(it) as CoroutineScope).cancel()
        }
        stub.resetWithSeedOrders()
        for (name in listOf("client", "cart", "analytics")) field(CustomerGraph::class.java, name).set(null, null)
        for ((owner, name) in listOf(
            "shop.vybz.market.core.session.TokenStoreKt" to "sessionDataStore\$delegate",
            "shop.vybz.market.core.cart.CartStoreKt" to "cartDataStore\$delegate",
        )) {
            val delegate = field(Class.forName(owner), name).get(null)
            field(delegate.javaClass, "INSTANCE").set(delegate, null)
        }
    }
}
