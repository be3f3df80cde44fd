package shop.vybz.market.core.pricing

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import shop.vybz.market.core.network.ApiProduct

/**
 * Product pricing rules.
 */
object Pricing {
    /** Flat per-unit platform delivery fee. */
    const val PLATFORM_DELIVERY_FEE_PER_ITEM = 200L

    /**
     * Parse a timestamp into epoch millis. A space is treated as the date/time
     * separator and a trailing "Z" means UTC; otherwise local time is assumed.
     * Returns null when blank or unparseable.
     */
    fun parseIso(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // A space separator becomes 'T' so "2024-01-01 10:00:00" matches the date-time pattern.
        var s = value.replace(" ", "T")
        val z = s.endsWith("Z")
        // The patterns have no zone field, so "Z" is stripped and UTC is set on the formatter
        // instead.
        if (z) s = s.dropLast(1)
        // Drop fractional seconds (and anything after them) from long timestamps.
        if (s.length > 23 && s.contains(".")) s = s.substring(0, s.indexOf('.'))
        // Date-only values parse as midnight, in UTC with "Z" and in the default zone otherwise.
        val pattern = if (s.contains('T')) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd"
        // SimpleDateFormat is not thread-safe, so each call builds its own.
        val fmt = SimpleDateFormat(pattern, Locale.US).apply {
            if (z) timeZone = TimeZone.getTimeZone("UTC")
        }
        return try {
            fmt.parse(s)?.time
        } catch (_: ParseException) {
            null
        }
    }

    /** Whether a product has a positive sale price whose end time is still after [now]. */
    fun salePriceActive(product: ApiProduct?, now: Long = System.currentTimeMillis()): Boolean {
        val sale = product?.sale_price
        // A sale without a parseable end time is never active, even with a positive sale_price.
        val ends = parseIso(product?.sale_ends_at) ?: return false
        return sale != null && sale > 0L && ends > now
    }

    /** Effective point-of-purchase price for one unit (sale vs variant). */
    fun effectivePrice(product: ApiProduct, variantPrice: Long? = null, now: Long = System.currentTimeMillis()): Long {
        val base = variantPrice ?: product.price
        if (salePriceActive(product, now)) {
            // A sale only ever lowers the price: with base 1500 and sale 1200 the result is 1200,
            // and a sale of 1800 leaves 1500.
            return minOf(base, product.sale_price ?: base)
        }
        return base
    }

    /**
     * What the shopper should see for an alternate price, under the same sale
     * rules as the main price; null when there is no alternate at [index].
     */
    fun alternatePriceDisplay(product: ApiProduct, index: Int, now: Long = System.currentTimeMillis()): Long? {
        val alt = product.alternate_prices?.getOrNull(index) ?: return null
        // An alternate without its own price falls back to product.price.
        val base = alt.price ?: product.price
        if (salePriceActive(product, now)) {
            return minOf(base, product.sale_price ?: base)
        }
        return base
    }

    /** Trimmed vendor description for an alternate price, or null. */
    fun alternateDescription(product: ApiProduct, index: Int): String? =
        product.alternate_prices?.getOrNull(index)?.description?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Map each alternate's image_url to its index in the alternate list.
     * First index wins if two alternates share a photo.
     */
    fun alternateImageIndexByUrl(product: ApiProduct): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        product.alternate_prices?.forEachIndexed { i, alt ->
            val url = alt.image_url ?: return@forEachIndexed
            if (!map.containsKey(url)) map[url] = i
        }
        return map
    }

    /** 14% tax per line; zero when zero-rated or when tax is already included. */
    fun lineTax(unitPrice: Long, quantity: Int, zeroRated: Boolean, taxIncluded: Boolean): Long =
        if (zeroRated || taxIncluded) 0L
        else Math.round(unitPrice * quantity * 0.14)

    /** Flat platform delivery fee for a unit count (never negative). */
    fun platformDeliveryFee(unitCount: Int): Long =
        unitCount.coerceAtLeast(0) * PLATFORM_DELIVERY_FEE_PER_ITEM
}
