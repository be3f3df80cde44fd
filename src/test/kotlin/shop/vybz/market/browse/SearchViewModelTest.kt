/*
 * Drives SearchViewModel against the stub and inspects the product queries it logs. settle polls
 * the main looper until neither loading flag is set, with a limit of fifteen seconds.
 * productQueries keeps only search requests that carry a query string, so assertions read the URL
 * that each filter or page produced.
 */
package shop.vybz.market.browse

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.market.FreshApp
import shop.vybz.market.ui.browse.SearchViewModel

/** Search filters as the request's query parameters, and paging to the end. */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    @get:Rule val app = FreshApp()

    /**
     * Lazy, so the view model is built inside the test body, after the FreshApp rule has applied.
     */
    private val vm by lazy { SearchViewModel(ApplicationProvider.getApplicationContext<Application>()) }

    /** Runs the main looper until the last search has answered. */
    private fun settle() {
        val end = System.currentTimeMillis() + 15_000
        // A do-while, so the looper is idled at least once even if no search has started yet.
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while ((vm.state.value.loading || vm.state.value.loadingMore) && System.currentTimeMillis() < end)
    }

    private fun productQueries() = app.stub.requestLog.filter { it.startsWith("GET /api/products?") }

    @Test
    fun eachFilterBecomesItsQueryParameterAndClearingDropsThem() {
        listOf(
            "category" to "electronics", "avenue" to "harbour-row", "brand" to "Sonix", "imported" to "true",
            "age_group" to "adult", "gender" to "unisex", "season_event" to "christmas",
        ).forEach { (key, value) -> vm.setFilter(key, value); settle() }
        // The last query is the one sent after all seven filters were set.
        val all = productQueries().last()
        listOf("category=electronics", "avenue=harbour-row", "brand=Sonix", "imported=true", "age_group=adult",
            "gender=unisex", "season_event=christmas").forEach { assertTrue(all, it in all) }
        assertTrue(vm.state.value.submitted && vm.state.value.results.isEmpty())

        vm.setFilter("season_event", null)
        settle()
        assertEquals(listOf("Wireless Earbuds"), vm.state.value.results.map { it.name })

        vm.clearFilters()
        settle()
        // Clearing leaves only the fixed status, the page size and the first offset.
        assertEquals("GET /api/products?status=active&limit=20&offset=0", productQueries().last())
    }

    @Test
    fun loadMorePagesByTwentyUntilAShortPage() {
        vm.submit()
        settle()
        while (!vm.state.value.endReached) { vm.loadMore(); settle() }
        val asked = productQueries().size
        vm.loadMore()
        settle()

        assertEquals(44, vm.state.value.results.map { it.id }.distinct().size)
        // Three requests of twenty reach 44 only if the third page held 4, a short page that sets
        // endReached. substringAfterLast keeps the final parameter, which is the offset.
        assertEquals(listOf("offset=0", "offset=20", "offset=40"), productQueries().map { it.substringAfterLast('&') })
        // A loadMore after the end sends no further request.
        assertEquals(asked, productQueries().size)
    }
}
