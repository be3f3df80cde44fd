/*
 * Checks CartOps as functions over lists of CartLine. Adding from an AddToCartRequest builds a
 * line key from product, variant, portion and price option. Updating and removing work by that
 * key, alongside the count, amount and tax totals. The operations return lists instead of changing
 * their input, so tests fold requests from an empty list and compare before and after.
 */
package shop.vybz.market.core.cart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import shop.vybz.market.core.network.ApiAlternatePrice
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.network.ApiVariant

class CartOpsTest {
    /**
     * Whole costs 1000, half 600 and an alternate Large 1500, while the variants below carry 1100
     * and 1200.
     */
    private val dish = ApiProduct(
        id = 1, name = "Jollof", price = 1000, half_price = 600,
        alternate_prices = listOf(ApiAlternatePrice(label = "Large", price = 1500)),
    )
    private val sizeL = ApiVariant(id = 11, option_key = "size:L", price = 1100)
    private val sizeXl = ApiVariant(id = 12, option_key = "size:XL", price = 1200)

    private fun line(id: Long, unit: Long, qty: Int, portion: String = "whole", zero: Boolean = false, incl: Boolean = false) =
        CartLine(productId = id, name = "p$id", portion = portion, unitPrice = unit, basePrice = unit,
            zeroRated = zero, taxIncluded = incl, quantity = qty)

    @Test
    fun compositeKeyKeepsVariantPortionAndPriceOptionApart() {
        val items = listOf(
            AddToCartRequest(dish),
            AddToCartRequest(dish, variant = sizeL),
            AddToCartRequest(dish, variant = sizeXl),
            AddToCartRequest(dish, portion = "half"),
            AddToCartRequest(dish, priceOptionIndex = 0),
        ).fold(emptyList<CartLine>()) { acc, r -> CartOps.add(acc, r) }

        assertEquals(listOf(1000L, 1100L, 1200L, 600L, 1500L), items.map { it.unitPrice })
        assertEquals(listOf(null, "size:L", "size:XL", null, null), items.map { it.optionKey })
        assertEquals("half", items[3].portion)
        // priceOptionIndex 0 picks the first alternate price, recorded with its label.
        assertEquals("alternate" to "Large", items[4].priceOption to items[4].alternateLabel)
        assertEquals(List(5) { 1 }, items.map { it.quantity })
    }

    @Test
    fun halfPortionTakesHalfPriceOverAnActiveSale() {
        val saleDish = dish.copy(sale_price = 500, sale_ends_at = "2999-01-01T00:00:00Z")

        val half = CartOps.add(emptyList(), AddToCartRequest(saleDish, portion = "half"))
        // The half line keeps 600 while a sale runs. The whole line takes the 500 sale price, but
        // its basePrice stays at the list 1000.
        val items = CartOps.add(half, AddToCartRequest(saleDish))

        assertEquals(listOf(600L, 500L), items.map { it.unitPrice })
        assertEquals(listOf(600L, 1000L), items.map { it.basePrice })
    }

    @Test
    fun addingAnExistingKeyIncrementsWithoutMutatingTheInput() {
        val plain = dish.copy(half_price = null)
        val first = CartOps.add(emptyList(), AddToCartRequest(plain))
        // A "half" request for a product without half_price is stored as the whole line.
        val second = CartOps.add(first, AddToCartRequest(plain, portion = "half"))

        // Same key, so there is one line with quantity 2, while first still holds quantity 1.
        assertEquals(1, second.size)
        assertEquals(2, second[0].quantity)
        assertEquals(1, first[0].quantity)
    }

    @Test
    fun updateQuantitySetsTheMatchingLineAndIgnoresNonPositive() {
        val items = listOf(line(1, 100, 1), line(1, 60, 1, portion = "half"))

        // These key arguments match only the whole line, so the half line stays at 1.
        val updated = CartOps.updateQuantity(items, 1, null, "", null, null, 5)

        assertEquals(listOf(5, 1), updated.map { it.quantity })
        // A zero quantity gives back the very same list instance.
        assertSame(items, CartOps.updateQuantity(items, 1, null, null, null, null, 0))
    }

    @Test
    fun removeDropsOnlyTheMatchingKey() {
        val items = listOf(line(1, 100, 1), line(1, 60, 1, portion = "half"), line(2, 100, 1))

        // The key arguments match only the whole line of product 1.
        val left = CartOps.remove(items, 1, null, null, null, null)

        assertEquals(listOf(1L to "half", 2L to "whole"), left.map { it.productId to it.portion })
    }

    @Test
    fun totalsCountUnitsAndTaxOnlyTaxableLines() {
        val items = listOf(
            line(1, 2500, 3),
            line(2, 1234, 1),
            line(3, 1000, 2, zero = true),
            line(4, 500, 1, incl = true),
        )

        // 3 + 1 + 2 + 1 units, and the amount is 7500 + 1234 + 2000 + 500.
        assertEquals(7, CartOps.totalItems(items))
        assertEquals(11234L, CartOps.totalAmount(items))
        // 14% of 7500 is 1050 and of 1234 is 172.76, rounded to 173; the other two are untaxed.
        assertEquals(1223L, CartOps.taxTotal(items))
    }
}
