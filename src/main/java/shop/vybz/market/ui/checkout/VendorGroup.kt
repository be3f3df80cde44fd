package shop.vybz.market.ui.checkout

import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.network.FulfillmentInfo

/**
 * Checkout vendor group: the cart lines of one vendor.
 */
data class VendorGroup(
    val vendorId: Long?,
    val vendorName: String,
    val lines: List<CartLine>,
    val info: FulfillmentInfo?,
    val chosen: String,                 // chosen fulfillment, e.g. "delivery"
    val ownFee: Long,
    val isPlatformDelivery: Boolean,
    val canDeliver: Boolean,
) {
    /**
     * True only when chosen is exactly "delivery"; the match is case-sensitive, so any other value
     * needs no pin.
     */
    val needsPin: Boolean get() = chosen == "delivery"
}
