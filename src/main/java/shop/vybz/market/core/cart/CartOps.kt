package shop.vybz.market.core.cart

import shop.vybz.market.core.pricing.Pricing

/**
 * Pure functional cart operations.
 *
 * The cart's composite key is `(productId, optionKey, portion,
 * priceOption, alternateLabel)`.
 */
object CartOps {
    /**
     * Whether [line] has the given composite key. A blank or missing
     * portion counts as "whole".
     */
    fun lineMatches(
        line: CartLine,
        productId: Long,
        optionKey: String?,
        portion: String?,
        priceOption: String?,
        alternateLabel: String?,
    ): Boolean =
        line.productId == productId &&
            line.optionKey == optionKey &&
            (line.portion.ifBlank { CartLine.PORTION_WHOLE }) == (portion?.ifBlank { null } ?: CartLine.PORTION_WHOLE) &&
            line.priceOption == priceOption &&
            line.alternateLabel == alternateLabel

    /**
     * Add or increment. If a line with the same composite key exists,
     * its quantity increments; otherwise a new line is appended.
     */
    fun add(items: List<CartLine>, request: AddToCartRequest): List<CartLine> {
        val product = request.product
        val variant = request.variant
        val portion = request.portion
        // A "half" request becomes a whole line when the product has no half_price, and any other
        // portion string is stored as "whole". Lines therefore only ever carry "half" or "whole".
        val isHalf = portion == CartLine.PORTION_HALF && product.half_price != null

        val priceIdx = request.priceOptionIndex
        // Half takes precedence over an alternate index for both prices, yet priceOption and
        // alternateLabel are still recorded from priceIdx. unitPrice comes from Pricing, while
        // basePrice comes from the raw product, alternate or variant price.
        val unitPrice = if (isHalf) {
            product.half_price ?: Pricing.effectivePrice(product, variant?.price)
        } else if (priceIdx != null) {
            Pricing.alternatePriceDisplay(product, priceIdx)
                ?: Pricing.effectivePrice(product, variant?.price)
        } else {
            Pricing.effectivePrice(product, variant?.price)
        }
        val basePrice = if (isHalf) {
            product.half_price ?: product.price
        } else if (priceIdx != null) {
            // An index out of range makes getOrNull return null, so this falls back to
            // product.price and alternateLabel is null.
            product.alternate_prices?.getOrNull(priceIdx)?.price ?: product.price
        } else {
            variant?.price ?: product.price
        }
        // A new line starts at the requested quantity.
        val newLine = CartLine(
            productId = product.id,
            name = product.name,
            image = product.image_url,
            optionKey = variant?.option_key,
            optionValues = variant?.option_values,
            variantId = variant?.id,
            portion = if (isHalf) CartLine.PORTION_HALF else CartLine.PORTION_WHOLE,
            priceOption = if (priceIdx != null) "alternate" else null,
            alternateLabel = priceIdx?.let { product.alternate_prices?.getOrNull(it)?.label },
            unitPrice = unitPrice,
            basePrice = basePrice,
            halfPriceAvailable = product.half_price != null,
            vendorId = product.vendor_id,
            vendorName = product.vendor_business_name,
            vendorWindowShopper = product.vendor_window_shopper,
            zeroRated = product.zero_rated,
            taxIncluded = product.tax_included,
            stockCount = variant?.stock_count ?: product.stock_count,
            pricingUnit = product.pricing_unit,
            vendorWhatsapp = product.vendor_whatsapp,
            quantity = request.quantity,
        )
        // A matching existing line keeps its stored name, prices and stock, and only its quantity
        // rises by the requested quantity. There is no cap at stockCount.
        val existingIdx = items.indexOfFirst {
            lineMatches(it, newLine.productId, newLine.optionKey, newLine.portion, newLine.priceOption, newLine.alternateLabel)
        }
        return if (existingIdx >= 0) {
            // A copy is changed, so the caller's list is never mutated.
            items.toMutableList().also {
                it[existingIdx] = it[existingIdx].copy(quantity = it[existingIdx].quantity + request.quantity)
            }
        } else {
            items + newLine
        }
    }

    /**
     * Sets the quantity of the matching line. A quantity of 0 or less
     * leaves the list unchanged.
     */
    fun updateQuantity(
        items: List<CartLine>,
        productId: Long,
        optionKey: String?,
        portion: String?,
        priceOption: String?,
        alternateLabel: String?,
        quantity: Int,
    ): List<CartLine> {
        // A zero or negative quantity does not remove the line; remove does that.
        if (quantity <= 0) return items
        val idx = items.indexOfFirst {
            lineMatches(it, productId, optionKey, portion, priceOption, alternateLabel)
        }
        // With no match, the input list itself is returned, not a copy.
        if (idx < 0) return items
        return items.toMutableList().also {
            // Only the first matching line is changed.
            it[idx] = it[idx].copy(quantity = quantity)
        }
    }

    /**
     * Unlike updateQuantity, this drops every matching line, with blank and null portions both
     * counting as "whole".
     */
    fun remove(
        items: List<CartLine>,
        productId: Long,
        optionKey: String?,
        portion: String?,
        priceOption: String?,
        alternateLabel: String?,
    ): List<CartLine> =
        items.filterNot { lineMatches(it, productId, optionKey, portion, priceOption, alternateLabel) }

    /**
     * This counts units, not lines: lines with quantities 2 and 3 give 5.
     */
    fun totalItems(items: List<CartLine>): Int = items.sumOf { it.quantity }

    /**
     * Cart subtotal: unit price times quantity over all lines, rounded.
     */
    fun totalAmount(items: List<CartLine>): Long =
        Math.round(items.sumOf { it.unitPrice.toDouble() * it.quantity })

    /**
     * Sum of each line's tax.
     */
    fun taxTotal(items: List<CartLine>): Long =
        items.sumOf { it.tax }
}
