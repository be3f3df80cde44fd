/*
 * Unit tests, with no activity or Robolectric runner, for the pure rules behind the browse
 * screens: MenuWindow's day keys, day matching and time-window state, todayDishes' filter and
 * order, and sortedClientSide. dish builds an ApiProduct with optional menu days and times, and
 * state reads a window's status on a fixed Saturday.
 */
package shop.vybz.market.browse

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import shop.vybz.market.core.network.ApiMenuTimes
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.ui.browse.ProductSort
import shop.vybz.market.ui.browse.asMenuItem
import shop.vybz.market.ui.browse.sortedClientSide
import shop.vybz.market.ui.browse.todayDishes
import shop.vybz.market.util.MenuWindow
import shop.vybz.market.util.MenuWindow.WindowState

/** The rules the browse screens rest on: menu days and time windows, today's dishes, client-side sorts. */
class BrowseRulesTest {
    /** Saturday 2025-06-07 at [hhmm]. */
    private fun saturdayAt(hhmm: String): Calendar = Calendar.getInstance().apply {
        set(2025, Calendar.JUNE, 7, hhmm.substringBefore(':').toInt(), hhmm.substringAfter(':').toInt(), 0)
    }

    /**
     * menu_times stays null only when both ends are missing, so giving one end makes a half
     * window.
     */
    private fun dish(id: Long, days: List<String>? = null, start: String? = null, end: String? = null) =
        ApiProduct(id = id, name = "Dish $id", menu_days = days, menu_times = if (start == null && end == null) null else ApiMenuTimes(start, end))

    private fun state(start: String, end: String, at: String) =
        MenuWindow.menuWindowStatus(dish(0, start = start, end = end).asMenuItem(), saturdayAt(at)).state

    @Test
    fun menuDaysReadAnyCaseAndFullNamesAndNoDaysMeansEveryDay() {
        // todayMenuKey yields the lower-case three-letter key, sat for a Saturday.
        assertEquals("sat", MenuWindow.todayMenuKey(saturdayAt("12:00")))
        // Full names and any case both match their keys.
        val weekend = dish(1, listOf("Saturday", "SUN")).asMenuItem()
        assertTrue(MenuWindow.itemAvailableOn(weekend, "sat"))
        assertTrue(MenuWindow.itemAvailableOn(weekend, "sun"))
        assertFalse(MenuWindow.itemAvailableOn(weekend, "mon"))
        // An empty day list counts as every day, while a list holding only an unreadable day
        // matches none.
        assertTrue(MenuWindow.itemAvailableOn(dish(2, emptyList()).asMenuItem(), "wed"))
        assertFalse(MenuWindow.itemAvailableOn(dish(3, listOf("someday")).asMenuItem(), "wed"))
    }

    @Test
    fun aDayWindowOpensAtItsStartAndClosesAtItsEnd() {
        // Start is inclusive and end exclusive: at 15:00 sharp the window is already CLOSED.
        assertEquals(WindowState.BEFORE, state("11:00", "15:00", "10:59"))
        assertEquals(WindowState.OPEN, state("11:00", "15:00", "11:00"))
        assertEquals(WindowState.CLOSED, state("11:00", "15:00", "15:00"))
    }

    @Test
    fun anOvernightWindowIsOpenOnBothSidesOfMidnight() {
        // An end before the start wraps past midnight: 23:30 and 01:59 fall inside 18:00–02:00,
        // while at 02:00 and at 17:59 the next opening is still ahead, so the state is BEFORE, not
        // CLOSED.
        assertEquals(WindowState.OPEN, state("18:00", "02:00", "23:30"))
        assertEquals(WindowState.OPEN, state("18:00", "02:00", "01:59"))
        assertEquals(WindowState.BEFORE, state("18:00", "02:00", "02:00"))
        assertEquals(WindowState.BEFORE, state("18:00", "02:00", "17:59"))
    }

    @Test
    fun noWindowAHalfWindowOrAnUnreadableOneCountsAsOpen() {
        // 04:00 lies outside every window used in this test, so OPEN can only come from the rule
        // for missing, half or unreadable times.
        val at = saturdayAt("04:00")
        assertEquals(WindowState.OPEN, MenuWindow.menuWindowStatus(dish(1).asMenuItem(), at).state)
        assertEquals(WindowState.OPEN, MenuWindow.menuWindowStatus(dish(2, start = "11:00").asMenuItem(), at).state)
        assertEquals(WindowState.OPEN, state("noon", "15:00", "04:00"))
    }

    @Test
    fun todaysDishesKeepTodaysOnlyAllDayFirstThenByWindowStart() {
        val dishes = listOf(
            dish(1, start = "11:00", end = "15:00"),
            dish(2, listOf("mon")),
            dish(3, listOf("sat"), "09:00", "12:00"),
            dish(4),
            dish(5, start = "08:00"),
        )

        // Worked at Saturday 12:00: dish 2 is Monday-only and dropped; 4 (no window) and 5 (only a
        // start) count as all day and keep their order; then 3 (09:00) before 1 (11:00). Dish 3's
        // window has just ended yet it stays, so closed windows are not filtered out.
        assertEquals(listOf(4L, 5L, 3L, 1L), todayDishes(dishes, saturdayAt("12:00")).map { it.id })
    }

    @Test
    fun sortsReorderByEffectivePriceOrCaselessNameAndFeaturedKeepsTheServerOrder() {
        val rows = listOf(
            ApiProduct(id = 1, name = "banana", price = 500, sale_price = 250, sale_ends_at = "2099-01-01T00:00:00Z"),
            ApiProduct(id = 2, name = "Apple", price = 400),
            ApiProduct(id = 3, name = "cherry", price = 300),
        )

        // assertSame: FEATURED hands back the very same list, keeping the server's order.
        assertSame(rows, rows.sortedClientSide(ProductSort.FEATURED))
        // Effective price: banana's sale price of 250 has not ended, so it sorts below cherry at
        // 300 and apple at 400.
        assertEquals(listOf(1L, 3L, 2L), rows.sortedClientSide(ProductSort.PRICE_LOW).map { it.id })
        assertEquals(listOf(2L, 3L, 1L), rows.sortedClientSide(ProductSort.PRICE_HIGH).map { it.id })
        // By name: Apple, banana, cherry; NAME_DESC below is the same order reversed.
        assertEquals(listOf(2L, 1L, 3L), rows.sortedClientSide(ProductSort.NAME_ASC).map { it.id })
        assertEquals(listOf(3L, 1L, 2L), rows.sortedClientSide(ProductSort.NAME_DESC).map { it.id })
    }
}
