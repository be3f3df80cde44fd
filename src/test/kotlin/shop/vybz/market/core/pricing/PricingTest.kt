/*
 * Tests Pricing's parsing of ISO timestamps and how sale_price applies to the base, variant and
 * alternate prices relative to the now passed in. Every sale check passes now near endMillis,
 * which the first test ties to ends, so no result depends on the real clock.
 */
package shop.vybz.market.core.pricing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import shop.vybz.market.core.network.ApiAlternatePrice
import shop.vybz.market.core.network.ApiProduct

class PricingTest {
    private val ends = "2030-01-01T00:00:00Z"
    /**
     * The instant that ends names, as parseIso confirms. At now = endMillis the sale has already
     * stopped applying.
     */
    private val endMillis = 1893456000000L
    private val onSale = ApiProduct(price = 1500, sale_price = 1200, sale_ends_at = ends)

    @Test
    fun parseIsoReadsUtcSpaceSeparatedAndFractionalForms() {
        assertEquals(endMillis, Pricing.parseIso(ends))
        // The space separator and the microsecond fraction are accepted, and the fraction does not
        // change the millis expected here.
        assertEquals(endMillis, Pricing.parseIso("2030-01-01 00:00:00.123456Z"))
        assertEquals(endMillis, Pricing.parseIso("2030-01-01Z"))
        assertNull(Pricing.parseIso("soon"))
    }

    @Test
    fun saleInsideItsWindowLowersButNeverRaisesThePrice() {
        val now = endMillis - 1

        assertEquals(1200L, Pricing.effectivePrice(onSale, now = now))
        // A variant price of 1000 is below the 1200 sale price, so 1000 is kept.
        assertEquals(1000L, Pricing.effectivePrice(onSale, variantPrice = 1000, now = now))
    }

    @Test
    fun saleOutsideItsWindowOrWithoutEndIsIgnored() {
        assertEquals(1500L, Pricing.effectivePrice(onSale, now = endMillis))
        // With no end time the sale is ignored, even at now = 0.
        assertEquals(1500L, Pricing.effectivePrice(onSale.copy(sale_ends_at = null), now = 0))
    }

    @Test
    fun alternatePricesFallBackToProductPriceAndFollowTheSale() {
        val product = onSale.copy(
            alternate_prices = listOf(
                ApiAlternatePrice(label = "Large", price = 2000, image_url = "a.jpg", description = "  big  "),
                ApiAlternatePrice(label = "Plain", image_url = "a.jpg"),
            ),
        )

        // Alternate 0 is 2000 after the sale and the 1200 sale price during it. Alternate 1 has no
        // price and uses the product's 1500, and index 2 is out of range, so it gives null.
        assertEquals(2000L, Pricing.alternatePriceDisplay(product, 0, now = endMillis))
        assertEquals(1200L, Pricing.alternatePriceDisplay(product, 0, now = endMillis - 1))
        assertEquals(1500L, Pricing.alternatePriceDisplay(product, 1, now = endMillis))
        assertNull(Pricing.alternatePriceDisplay(product, 2))
        // Descriptions are trimmed; when two alternates share an image URL, the map keeps the
        // first index, 0.
        assertEquals("big", Pricing.alternateDescription(product, 0))
        assertEquals(mapOf("a.jpg" to 0), Pricing.alternateImageIndexByUrl(product))
    }
}
