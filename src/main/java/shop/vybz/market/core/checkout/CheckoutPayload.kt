package shop.vybz.market.core.checkout

import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.network.CheckoutItem

/**
 * Builds the checkout request body: `items` + `fulfillment` + `shipping`, plus the
 * gift and live-location flags, so the gift/confirm screens never hand-roll JSON.
 *
 * phone/lat/lng are optional and only emitted when present.
 */
object CheckoutPayload {

    data class Gift(val message: String)

    data class Shipping(
        val fullName: String,
        val email: String,
        val address: String,
        val city: String,
        val country: String,
        val phone: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
    )

    /** Maps a cart line to a checkout item line. */
    fun item(line: CartLine) = CheckoutItem(
        product_id = line.productId,
        quantity = line.quantity,
        portion = line.portion,
        price_option = line.priceOption,
        alternate_label = line.alternateLabel,
        variant_id = line.variantId,
        option_values = line.optionValues,
    )

    /**
     * Full checkout body. [fulfillment] keys are sent as strings.
     * `is_gift` is true when [gift] is non-null; `gift_message` is its message or null.
     */
    fun body(
        lines: List<CartLine>,
        fulfillment: Map<Long, String>,
        shipping: Shipping,
        gift: Gift? = null,
        shareLiveLocation: Boolean = false,
    ): Map<String, Any?> = buildMap {
        /**
         * Items keep the cart-line order.
         */
        put("items", lines.map { item(it) })
        put("fulfillment", fulfillment.mapKeys { it.key.toString() })
        put(
            "shipping",
            buildMap<String, Any?> {
                put("full_name", shipping.fullName)
                put("email", shipping.email)
                put("address", shipping.address)
                put("city", shipping.city)
                put("country", shipping.country)
                // A null or blank phone leaves the key out instead of sending an empty value.
                shipping.phone?.takeIf { it.isNotBlank() }?.let { put("phone", it) }
                // The coordinates are sent only as a pair. If either is null, both are dropped.
                if (shipping.lat != null && shipping.lng != null) {
                    put("lat", shipping.lat)
                    put("lng", shipping.lng)
                }
            },
        )
        /**
         * Any non-null gift counts, even one whose message is empty.
         */
        put("is_gift", gift != null)
        put("gift_message", gift?.message)
        put("share_live_location", shareLiveLocation)
    }
}
