package shop.vybz.market.core.checkout

import shop.vybz.market.core.network.FulfillmentInfo

/**
 * Fulfillment eligibility for the delivery option.
 *
 * Delivery is offered only when the shop allows it: a shop in `platform` mode must
 * also have a PIN (`has_pin`); any other mode qualifies on the flag alone.
 */
object Fulfillment {

    /** True when [info] allows grouped/shop-led delivery to the buyer. */
    fun canGroupDeliver(info: FulfillmentInfo?): Boolean = when {
        info == null || !info.offers_delivery -> false
        // In platform mode, offers_delivery alone is not enough. Without has_pin the result is
        // false.
        info.delivery_mode == "platform" -> info.has_pin
        else -> true
    }

    /**
     * Human reason delivery is unavailable, or null when it's available. Lets
     * the UI disable the option AND show *why* instead of just greying it.
     */
    fun unavailableLabel(info: FulfillmentInfo?): String? = when {
        canGroupDeliver(info) -> null
        // Reached only when delivery is offered but the platform-mode PIN is missing.
        info != null && info.offers_delivery -> "Vybz delivery (merchant location missing)"
        else -> "Delivery unavailable"
    }
}
