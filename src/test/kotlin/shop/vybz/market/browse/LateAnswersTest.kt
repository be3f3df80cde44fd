/*
 * Checks that when an earlier browse request answers after a later one, each view model keeps the
 * later choice. Each test holds back one stub response with slowNext and then issues a second
 * action. It then drives the main looper with settle until the late answer has had time to land,
 * and only then asserts on the view model's state.
 */
package shop.vybz.market.browse

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.market.FreshApp
import shop.vybz.market.ui.browse.CategoryViewModel
import shop.vybz.market.ui.browse.ProductDetailViewModel
import shop.vybz.market.ui.browse.ProductSort
import shop.vybz.market.ui.browse.SearchViewModel
import shop.vybz.market.ui.browse.StoreViewModel
import shop.vybz.market.ui.browse.StoresViewModel

/** Browse answers that arrive after the user has moved on keep what the user did since. */
@RunWith(RobolectricTestRunner::class)
class LateAnswersTest {
    @get:Rule val app = FreshApp()
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** Runs the main looper until [done] holds, or for about two seconds, past a slow answer. */
    private fun settle(done: () -> Boolean = { false }) {
        // 100 passes of 20 ms give the two seconds, and the one-second delays used below fall well
        // inside that.
        for (i in 0 until 100) {
            Thread.sleep(20)
            // The sleep lets real time pass for delayed answers, and idle then runs what has been
            // posted to the main looper meanwhile.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
        }
    }

    @Test fun aSortChosenWhileTheNextCategoryPageLoadsStays() {
        val vm = CategoryViewModel(context)
        vm.load("beauty", "Beauty")
        settle { vm.stateFor("beauty").products.isNotEmpty() }
        // The next page is requested, and the sort is changed before that page answers.
        vm.loadMore("beauty")
        vm.setSort("beauty", ProductSort.PRICE_HIGH)
        settle { !vm.stateFor("beauty").loadingMore }

        assertEquals(ProductSort.PRICE_HIGH, vm.stateFor("beauty").sort)
        assertEquals(23, vm.stateFor("beauty").products.size)
    }

    @Test fun theProductOpenedLastKeepsTheDetailWhenTheOneBeforeAnswersLate() {
        val vm = ProductDetailViewModel(context)
        // Only product 101's answer is held back, so 112 answers first and 101 lands last.
        app.stub.slowNext["api/products/101"] = 1_000
        vm.load(101)
        vm.load(112)
        settle()

        assertEquals(112L, vm.state.value.product?.id)
    }

    @Test fun anOlderSearchAnsweringLastDoesNotReplaceTheNewerResults() {
        val vm = SearchViewModel(context)
        settle { vm.state.value.brands.isNotEmpty() }
        // Delays the next product search, the brand-filtered one. Clearing the filter sends a
        // second search that answers first, and 20 is one unfiltered page.
        app.stub.slowNext["api/products"] = 1_000
        vm.setFilter("brand", "Sonix")
        vm.setFilter("brand", null)
        settle()

        assertEquals(20, vm.state.value.results.size)
    }

    @Test fun aQueryTypedWhileTheFeaturedStoresLoadIsKept() {
        app.stub.slowNext["api/vendor/featured"] = 1_000
        val vm = StoresViewModel(context)
        // The query is typed only once the slow featured request has gone out, so its late answer
        // follows the query.
        settle { app.stub.requestLog.any { it.startsWith("GET /api/vendor/featured") } }
        vm.setQuery("gad")
        settle { !vm.state.value.loading && vm.state.value.vendors.isNotEmpty() }

        assertEquals("gad", vm.state.value.query)
    }

    @Test fun theStoreOpenedLastKeepsThePageWhenTheOneBeforeAnswersLate() {
        val vm = StoreViewModel(context)
        app.stub.slowNext["api/vendor/3"] = 1_000
        vm.load(3)
        vm.load(4)
        settle()

        assertEquals(4L, vm.state.value.profile?.id)
        // Every listed product must belong to store 4, with none of store 3's late page mixed in.
        assertEquals(setOf(4L), vm.state.value.products.map { it.vendor_id }.toSet())
    }
}
