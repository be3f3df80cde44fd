/*
 * Checks four pieces of pure checkout logic against fixed inputs and expected outputs.
 * GoogleMapsLink turns map URLs or free text into a latitude/longitude pair. PointInZone tests a
 * point against a polygon of [lat, lng] vertices. Fulfillment decides whether a merchant group can
 * deliver, and CheckoutPayload.body assembles the request map. Several tests share the same fields
 * (the lagos pair, the ell and square polygons, the cart lines and shipping), and only the
 * short-link test suspends, so only it runs inside runBlocking.
 */
package shop.vybz.market.core.checkout

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.network.CheckoutItem
import shop.vybz.market.core.network.FulfillmentInfo

/** Maps links, the delivery zone, fulfilment eligibility and the checkout body. */
class CheckoutRulesTest {
    /**
     * Expected result for most parse cases. Pair compares by value, so a parse that returns
     * latitude first and then longitude matches it.
     */
    private val lagos = 6.5244 to 3.3792

    @Test
    fun mapsLinkParsesEachSupportedForm() {
        assertEquals(lagos, GoogleMapsLink.parse("https://www.google.com/maps/place/Shop/@6.5244,3.3792,17z"))
        // The !3d/!4d pair wins over @ when a URL holds both.
        assertEquals(lagos, GoogleMapsLink.parse("https://www.google.com/maps/place/Shop/@6.5,3.3,17z/data=!3d6.5244!4d3.3792"))
        // %2C is the URL-encoded comma, so the destination parameter has to be decoded before the
        // pair can be read.
        assertEquals(lagos, GoogleMapsLink.parse("https://www.google.com/maps?destination=6.5244%2C3.3792"))
        // A negative latitude and a longitude above 100 both parse, and the trailing ?z=10 does
        // not spoil the pair.
        assertEquals(-33.8688 to 151.2093, GoogleMapsLink.parse("geo:-33.8688,151.2093?z=10"))
        // Words and spaces around the pair, and a space after the comma, are all tolerated.
        assertEquals(lagos, GoogleMapsLink.parse("  Meet me at 6.5244, 3.3792 please "))
    }

    @Test
    fun mapsLinkRejectsTextWithoutAValidPair() {
        assertNull(GoogleMapsLink.parse("   "))
        assertNull(GoogleMapsLink.parse("https://www.google.com/maps/place/Lagos"))
        // 90.5 is outside the latitude range of -90 to 90, so a well-formed pair is still
        // rejected.
        assertNull(GoogleMapsLink.parse("90.5,3.0"))
        // 123.45 is read as the latitude and the pair is not swapped to make it valid, so the
        // result is null.
        assertNull(GoogleMapsLink.parse("123.45,6.7"))
    }

    @Test
    fun shortLinksAreRecognisedAndResolveFailsSoftOffline() = runBlocking {
        assertTrue(GoogleMapsLink.looksLikeShortLink("https://maps.app.goo.gl/AbC123"))
        assertFalse(GoogleMapsLink.looksLikeShortLink("https://www.google.com/maps/@6.5,3.3,17z"))
        // Returns null both for text with no URL and for a URL whose connection fails on the
        // loopback address, so a failed lookup gives null rather than an exception.
        assertNull(GoogleMapsLink.resolve("no link here"))
        assertNull(GoogleMapsLink.resolve("see http://127.0.0.1:1/x"))
    }

    // An L shape of [lat, lng] pairs whose notch (lat 1..2, lng 1..2) lies outside.
    private val ell = listOf(
        listOf(0.0, 0.0), listOf(0.0, 2.0), listOf(1.0, 2.0),
        listOf(1.0, 1.0), listOf(2.0, 1.0), listOf(2.0, 0.0),
    )
    /**
     * A unit square, used to pin down how points that sit exactly on the boundary are classified.
     */
    private val square = listOf(listOf(0.0, 0.0), listOf(0.0, 1.0), listOf(1.0, 1.0), listOf(1.0, 0.0))

    @Test
    fun insideAndOutsideAConcaveZone() {
        // (0.5, 1.5) lies in the arm that runs to lng 2 and (1.5, 0.5) in the arm that runs to lat
        // 2. (1.5, 1.5) sits in the notch, inside the bounding box but outside the shape.
        assertTrue(PointInZone.inside(0.5, 1.5, ell))
        assertTrue(PointInZone.inside(1.5, 0.5, ell))
        assertFalse(PointInZone.inside(1.5, 1.5, ell))
        assertFalse(PointInZone.inside(3.0, 3.0, ell))
    }

    @Test
    fun edgesAreHalfOpenSouthAndWestInside() {
        // Points on the lat 0 and lng 0 edges count as inside and those on the lat 1 and lng 1
        // edges do not, like the half-open interval [0, 1) on each axis.
        assertTrue(PointInZone.inside(0.5, 0.0, square))
        assertTrue(PointInZone.inside(0.0, 0.5, square))
        assertFalse(PointInZone.inside(0.5, 1.0, square))
        assertFalse(PointInZone.inside(1.0, 0.5, square))
    }

    @Test
    fun fewerThanThreeVerticesEncloseNothing() {
        // Two vertices form a segment with no area, so even the vertex (0, 0) counts as outside.
        assertFalse(PointInZone.inside(0.0, 0.0, square.take(2)))
    }

    /**
     * own sets only offers_delivery; the two platform fixtures differ only in has_pin.
     */
    private val own = FulfillmentInfo(offers_delivery = true)
    private val platformNoPin = FulfillmentInfo(offers_delivery = true, delivery_mode = "platform")
    private val platformPin = platformNoPin.copy(has_pin = true)

    @Test
    fun deliveryNeedsTheFlagAndInPlatformModeAPin() {
        // Expected results in input order: null info, platform mode with a pin but offers_delivery
        // not set, own delivery, platform without a pin, platform with a pin. The second case
        // shows that a pin cannot replace the offers_delivery flag.
        assertEquals(
            listOf(false, false, true, false, true),
            listOf(null, FulfillmentInfo(delivery_mode = "platform", has_pin = true), own, platformNoPin, platformPin)
                .map { Fulfillment.canGroupDeliver(it) },
        )
    }

    @Test
    fun unavailableLabelTellsWhy() {
        // null means delivery is possible, so there is no label. Platform mode without a pin names
        // the missing merchant location, and a pickup-only group gets the generic text.
        assertEquals(null, Fulfillment.unavailableLabel(own))
        assertEquals("Vybz delivery (merchant location missing)", Fulfillment.unavailableLabel(platformNoPin))
        assertEquals("Delivery unavailable", Fulfillment.unavailableLabel(FulfillmentInfo(offers_pickup = true)))
    }

    /**
     * The first line has a variant, option values and quantity 2. The second sets portion and
     * price option but leaves quantity unset, and the expected items show that it defaults to 1
     * and that the first line's portion becomes whole.
     */
    private val lines = listOf(
        CartLine(productId = 1, name = "Shirt", variantId = 11, optionValues = mapOf("size" to "L"),
            unitPrice = 1000, basePrice = 1000, quantity = 2),
        CartLine(productId = 2, name = "Jollof", portion = "half", priceOption = "alternate",
            alternateLabel = "Large", unitPrice = 600, basePrice = 600),
    )
    /**
     * No phone, lat or lng here; each test adds them with copy.
     */
    private val shipping = CheckoutPayload.Shipping("Ada", "ada@vybz.test", "1 Road", "Lagos", "NG")

    @Test
    fun bodyHoldsItemsInOrderStringKeysAndNoBlankPhoneOrHalfPin() {
        // The phone is only whitespace and lat has no lng, so phone and the coordinates are both
        // left out of shipping. The Long key 7 becomes the string "7", as JSON object keys
        // require.
        val body = CheckoutPayload.body(lines, mapOf(7L to "pickup"), shipping.copy(phone = " ", lat = 6.5))

        // Map equality ignores key order, but the items list is compared in order, so the items
        // must follow the cart lines one for one.
        assertEquals(
            mapOf(
                "items" to listOf(
                    CheckoutItem(1, 2, "whole", null, null, 11, mapOf("size" to "L")),
                    CheckoutItem(2, 1, "half", "alternate", "Large", null, null),
                ),
                "fulfillment" to mapOf("7" to "pickup"),
                "shipping" to mapOf(
                    "full_name" to "Ada", "email" to "ada@vybz.test", "address" to "1 Road",
                    "city" to "Lagos", "country" to "NG",
                ),
                "is_gift" to false,
                "gift_message" to null,
                "share_live_location" to false,
            ),
            body,
        )
    }

    @Test
    fun giftPhoneAndPinAreSentWhenGiven() {
        // An empty gift message still marks the order as a gift and is sent as "" instead of being
        // dropped.
        val body = CheckoutPayload.body(
            lines, emptyMap(), shipping.copy(phone = "0801", lat = 6.5, lng = 3.3),
            gift = CheckoutPayload.Gift(""), shareLiveLocation = true,
        )

        val sent = body["shipping"] as Map<*, *>
        assertEquals(listOf("0801", 6.5, 3.3), listOf(sent["phone"], sent["lat"], sent["lng"]))
        assertEquals(listOf(true, "", true), listOf(body["is_gift"], body["gift_message"], body["share_live_location"]))
    }
}
