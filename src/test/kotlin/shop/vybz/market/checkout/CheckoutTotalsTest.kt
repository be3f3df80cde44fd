/*
 * Builds a CheckoutUiState from four single-line stores priced at G$100 a unit. It checks the
 * derived delivery fees, total and zone check directly, without Android.
 */
package shop.vybz.market.checkout

import org.junit.Assert.assertEquals
import org.junit.Test
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.network.DeliveryQuote
import shop.vybz.market.core.network.SavedAddress
import shop.vybz.market.ui.checkout.CheckoutUiState
import shop.vybz.market.ui.checkout.VendorGroup

/** CheckoutUiState's delivery fees and zone check across several stores. */
class CheckoutTotalsTest {
    /**
     * Each group holds one line whose productId is the vendor id, with quantity equal to units.
     */
    private fun group(vendor: Long, chosen: String, platform: Boolean, fee: Long, units: Int) = VendorGroup(
        vendor, "Store $vendor", listOf(CartLine(productId = vendor, name = "p", unitPrice = 100, basePrice = 100, quantity = units)),
        null, chosen, fee, platform, canDeliver = true,
    )

    private val groups = listOf(
        group(1, "delivery", platform = true, fee = 0, units = 2),
        group(7, "delivery", platform = true, fee = 0, units = 3),
        group(3, "delivery", platform = false, fee = 500, units = 1),
        group(5, "pickup", platform = false, fee = 300, units = 1),
    )
    private val state = CheckoutUiState(lines = groups.flatMap { it.lines }, groups = groups)

    @Test
    fun platformFeeIsChargedOnceForAllPlatformUnitsAndStoreFeesOnlyWhenDelivering() {
        // Only the two platform stores that deliver count, giving 2 + 3 units.
        assertEquals(5, state.platformUnits)
        // The local estimate (G$200 a unit) stands until the server's quote arrives.
        assertEquals(1000L, state.platformFee)
        assertEquals(750L, state.copy(quote = DeliveryQuote(fee = 750)).platformFee)
        // Store 3 delivers and pays 500, while store 5's 300 is dropped because it picks up.
        assertEquals(500L, state.ownShipping)
        // 700 for seven units at 100, 98 tax as 14% of 700, then the store fee and the estimated
        // platform fee.
        assertEquals(700L + 98L + 500L + 1000L, state.total)
    }

    @Test
    fun theZoneCheckAbstainsWithoutAZoneOrAWholePin() {
        val square = listOf(listOf(0.0, 0.0), listOf(0.0, 1.0), listOf(1.0, 1.0), listOf(1.0, 0.0))
        val form = SavedAddress(id = 0, full_name = "", address = "", city = "", country = "", lat = 0.5, lng = 0.5)

        // With no zone polygon, the result is null, not false.
        assertEquals(null, state.copy(addressForm = form).pinInsideZone)
        // A zone with a pin missing its longitude also gives null.
        assertEquals(null, state.copy(zonePolygon = square, addressForm = form.copy(lng = null)).pinInsideZone)
    }
}
