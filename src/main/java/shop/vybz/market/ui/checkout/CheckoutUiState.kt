package shop.vybz.market.ui.checkout

import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.checkout.PointInZone
import shop.vybz.market.core.network.DeliveryQuote
import shop.vybz.market.core.network.SavedAddress
import shop.vybz.market.core.pricing.Pricing

/**
 * Defaults describe a fresh screen: loading until data arrives, no quote yet, payment idle.
 */
data class CheckoutUiState(
    val loading: Boolean = true, val error: String? = null,
    val lines: List<CartLine> = emptyList(), val groups: List<VendorGroup> = emptyList(),
    val addresses: List<SavedAddress> = emptyList(), val selectedAddressId: Long? = null,
    val addressForm: SavedAddress = blankForm(), val saveThisAddress: Boolean = false,
    val quote: DeliveryQuote? = null, val quoteBusy: Boolean = false,
    val zonePolygon: List<List<Double>>? = null,
    val submitting: Boolean = false, val validationError: String? = null,
    val shareLiveLocation: Boolean = false,
    // Payment checkout session; `paymentState` tracks its progress.
    val checkoutUrl: String? = null, val transactionId: String? = null,
    val paymentState: PaymentState = PaymentState.IDLE, val paymentDetail: String? = null,
    // Set once the payment is confirmed.
    val confirmedTransactionId: String? = null
) {
    enum class PaymentState { IDLE, MINTING, AWAITING, SUCCESS, FAILED, STALLED }
    val subtotal: Long get() = lines.sumOf { it.lineTotal }

    val tax: Long get() = CartOpsTax.total(lines)

    // Only the vendors' own ship fees for delivery groups; the platform-delivery
    // fee is added once, separately, via `platformFee`.
    val ownShipping: Long get() {
        var sum = 0L
        // Groups not set to delivery, and platform-delivery groups, add nothing here.
        for (g in groups) { if (g.chosen == "delivery" && !g.isPlatformDelivery) sum += g.ownFee }
        return sum
    }
    // Platform-delivery fee, added once when any group uses platform delivery.
    val platformFee: Long get() {
        if (groups.none { it.isPlatformDelivery }) return 0L
        // Prefer the server quote's fee; fall back to the local estimate until a quote arrives.
        return quote?.fee ?: Pricing.platformDeliveryFee(platformUnits)
    }
    /**
     * Example: subtotal 1000, tax 150, own shipping 200 and platform fee 300 give 1650.
     */
    val total: Long get() = subtotal + tax + ownShipping + platformFee

    /**
     * Counts item quantities, not lines: platform groups holding 2 and 3 units give 5.
     */
    val platformUnits: Int get() = groups
        .filter { it.isPlatformDelivery }.sumOf { g -> g.lines.sumOf { it.quantity } }

    // True when any vendor group needs a pin.
    val pinRequired: Boolean get() = groups.any { it.needsPin }
    // null = no zone/pin yet; otherwise whether the pin lies inside the zone.
    val pinInsideZone: Boolean? get() {
        val poly = zonePolygon ?: return null
        // Both coordinates must be set; a half-filled pin counts as no pin.
        val p = addressForm.run { if (lat != null && lng != null) lat to lng else null } ?: return null
        return PointInZone.inside(p.first, p.second, poly)
    }
    /**
     * Null when the selected id matches no saved address or that address lacks coordinates.
     */
    val selectedPin: Pair<Double, Double>? get() =
        addresses.firstOrNull { it.id == selectedAddressId }?.run { if (lat != null && lng != null) lat to lng else null }
}
