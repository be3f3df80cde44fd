/*
 * Holds one cart entry's product, option, vendor and pricing fields, with a JSON adapter generated
 * by Moshi. The derived amounts are recomputed on every read, so copying with a new quantity
 * updates them.
 */
package shop.vybz.market.core.cart

import com.squareup.moshi.JsonClass
import shop.vybz.market.core.pricing.Pricing

/**
 * One cart line. [lineTotal] and [tax] are derived from [unitPrice] and [quantity].
 */
@JsonClass(generateAdapter = true)
data class CartLine(
    val productId: Long,
    val name: String,
    val image: String? = null,
    val optionKey: String? = null,
    val optionValues: Map<String, String>? = null,
    val variantId: Long? = null,
    val portion: String = PORTION_WHOLE,
    val priceOption: String? = null,
    val alternateLabel: String? = null,
    val unitPrice: Long,
    val basePrice: Long,
    val halfPriceAvailable: Boolean = false,
    val vendorId: Long? = null,
    val vendorName: String? = null,
    val vendorWindowShopper: Boolean = false,
    val zeroRated: Boolean = false,
    val taxIncluded: Boolean = false,
    val stockCount: Int = 0,
    val pricingUnit: String? = null,
    val vendorWhatsapp: String? = null,
    val quantity: Int = 1,
) {
    /**
     * Multiplies without an overflow check; for example, unitPrice 250 with quantity 3 gives 750.
     */
    val lineTotal: Long get() = unitPrice * quantity
    val tax: Long get() = Pricing.lineTax(unitPrice, quantity, zeroRated, taxIncluded)

    companion object {
        // Allowed values for portion; a new line defaults to whole.
        const val PORTION_WHOLE = "whole"
        const val PORTION_HALF = "half"
    }
}
