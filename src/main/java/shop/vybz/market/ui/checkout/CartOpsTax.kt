/*
 * Adds up the tax of every cart line; an empty list gives zero.
 */
package shop.vybz.market.ui.checkout

import shop.vybz.market.core.cart.CartLine

internal object CartOpsTax {
    fun total(lines: List<CartLine>): Long = lines.sumOf { it.tax }
}
