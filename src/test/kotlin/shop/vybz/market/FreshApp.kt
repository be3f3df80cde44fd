package shop.vybz.market

import org.junit.rules.ExternalResource
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.cart.CartStore
import shop.vybz.stubs.StubBackend

/**
 * Starts each test from a fresh app against the stub backend's seed state. Robolectric runs the tests of a
 * run in one process, so the app's process-wide singletons (CustomerGraph, the DataStore delegates) are
 * dropped here as a new process would start without them. Must run before the activity rule (order = 0).
 */
class FreshApp : ExternalResource() {
    val stub: StubBackend = StubBackend.shared()

    override fun before() {
        stub.reset()
        for (name in listOf("client", "cart", "analytics")) {
            val field = CustomerGraph::class.java.getDeclaredField(name).apply { isAccessible = true }
            // The last test's debounced cart sync may still be pending; its hook checks syncEnabled when it fires.
            (field.get(null) as? CartStore)?.syncEnabled = false
            field.set(null, null)
        }
        for ((owner, name) in listOf(
            "shop.vybz.market.core.session.TokenStoreKt" to "sessionDataStore\$delegate",
            "shop.vybz.market.core.cart.CartStoreKt" to "cartDataStore\$delegate",
        )) {
            val delegate = Class.forName(owner).getDeclaredField(name).apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }
}
