/*
 * Runs MainActivity under Robolectric against the FreshApp stub, covering cart totals, persistence
 * and sync, per-store checkout, validation, the pin picker, location sharing and payment outcomes.
 * FreshApp is the outer rule, so the stub exists before the compose rule launches the activity.
 * Helpers find Compose nodes by text, scroll to them and click. waitFor polls for text for up to
 * fifteen seconds, while pollUntil and pinNear also advance the main looper's clock so that timed
 * work runs without real waiting. Tests read the stub's request log and stored transactions to
 * check what was sent.
 */
package shop.vybz.market.checkout

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.market.FreshApp
import shop.vybz.market.MainActivity
import shop.vybz.market.markTransaction
import shop.vybz.market.waitGone
import shop.vybz.market.answerPermissionPrompt
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.cart.AddToCartRequest

/** Cart and checkout through MainActivity against the stub: the cart, fulfilment, address and pin, validation, payment. */
@RunWith(RobolectricTestRunner::class)
class CartCheckoutTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Read through CustomerGraph on each access rather than held in a field.
     */
    private val api get() = CustomerGraph.apiClient(ctx).api
    private val ada = "ada@vybz.test"

    /**
     * A substring match over the merged tree, so text inside a longer label counts.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }

    /** Advances the main looper, where the payment poll waits, until [text] shows. */
    private fun pollUntil(text: String) = rule.waitUntil(15_000) {
        // idleFor moves the looper clock three seconds per check, so delayed polls fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        shown(text)
    }

    /** Clicks a control, scrolling the checkout form to it first where it lies in the form. */
    private fun click(text: String, index: Int = 0) {
        val node = rule.onAllNodes(hasText(text) and hasClickAction())[index]
        // Nodes outside a scrollable container can't be scrolled to; that failure is ignored and
        // the click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    /** Puts catalogue products in the cart as Add to cart does. */
    private fun fillCart(vararg ids: Long) =
        runBlocking { ids.forEach { CustomerGraph.cartStore(ctx).add(AddToCartRequest(api.product(it))) } }

    /** The Cart tab's badge; the tab's own label hides the icon from the merged tree. */
    private fun badge(count: String) =
        rule.onNode(hasText(count) and hasAnyAncestor(isSelectable()), useUnmergedTree = true).assertExists()

    /** The [action] button on the cart line of product [name]. */
    private fun lineButton(action: String, name: String) =
        rule.onNode(hasContentDescription(action) and hasAnySibling(hasText(name)))

    /**
     * Matching on the set-text action picks the input, not a label with the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /** Fills the cart, is sent to sign in from the cart's Checkout, signs in as Ada and returns to the cart. */
    private fun signInWithCart(vararg ids: Long) {
        fillCart(*ids)
        tab("Cart")
        waitFor("Checkout")
        click("Checkout")
        waitFor("Welcome back")
        field("Email").performTextInput(ada)
        field("Password").performTextInput("password")
        click("Sign in")
        waitFor("Your cart")
    }

    private fun openCheckout() {
        click("Checkout")
        waitFor("Place order")
    }

    /** The pins shown as "Pin: lat, lng", on the form and in the picker. */
    private fun pins() = rule.onAllNodesWithText("Pin: ", substring = true).fetchSemanticsNodes().mapNotNull { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.removePrefix("Pin: ")?.split(", ")
            ?.map { it.toDouble() }
    }

    /** Waits for a pin within about a hundred metres of [lat], [lng]; the map centres on whole pixels. */
    private fun pinNear(lat: Double, lng: Double, advance: Boolean = false) = rule.waitUntil(15_000) {
        if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pins().any { (a, b) -> abs(a - lat) < 1e-3 && abs(b - lng) < 1e-3 }
    }

    /** Pastes a maps link into the pin picker and uses the pin the map moves to. */
    private fun pinByLink(link: String, lat: Double, lng: Double) {
        click("Set pin on map")
        waitFor("Delivery pin")
        rule.onNodeWithTag("pin_link_field").performTextInput(link)
        click("Use")
        // advance lets the map finish moving to the link's point before the picker's pin is read.
        pinNear(lat, lng, advance = true)
        click("Use this pin")
        rule.waitUntil(15_000) { !shown("Delivery pin") }
        // The same pin is checked again once the picker has closed, this time on the form.
        pinNear(lat, lng)
    }

    @Test fun linesQuantitiesRemovalTotalsBadgeAndKeepShopping() {
        fillCart(101, 112) // Pepperpot & Bread G$1,800 (taxed), Mauby Drink G$250 (zero-rated)
        tab("Cart")
        waitFor("Pepperpot & Bread")
        // 1,800 + 250 makes the subtotal. Tax is 14% of the taxed 1,800 only, which is 252, giving
        // 2,302.
        waitFor("Subtotal: G$2,050")
        waitFor("Tax: G$252")
        waitFor("Total: G$2,302")
        // The badge counts units.
        badge("2")

        // At quantity 1, Decrease is disabled.
        lineButton("Decrease", "Pepperpot & Bread").assertIsNotEnabled()
        lineButton("Increase", "Pepperpot & Bread").performClick()
        // Two of 1,800 plus 250 is 3,850, tax at 14% of 3,600 is 504, and the badge shows 3 units.
        waitFor("Subtotal: G$3,850")
        waitFor("Tax: G$504")
        badge("3")
        lineButton("Decrease", "Pepperpot & Bread").performClick()
        waitFor("Subtotal: G$2,050")

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Mauby Drink"))
        lineButton("Remove", "Mauby Drink").performClick()
        // With the drink gone, the total is 1,800 plus its 252 tax.
        waitFor("Total: G$2,052")
        assertEquals(0, rule.onAllNodesWithText("Mauby Drink").fetchSemanticsNodes().size)

        click("Keep shopping")
        waitFor("Featured stores")
    }

    @Test fun theCartIsReadBackFromItsDataStoreAfterARestart() {
        fillCart(101, 101, 112)
        // The wait below holds until both lines are written, with the doubled 101 stored as
        // quantity 2.
        val file = File(ctx.filesDir, "datastore/customer_cart.preferences_pb")
        rule.waitUntil(15_000) { file.exists() && file.readText().contains("\"quantity\":2") && file.readText().contains("Mauby") }
        rule.activityRule.scenario.close()
        // A new process starts without the in-memory store; only the DataStore file remains.
        CustomerGraph::class.java.getDeclaredField("cart").apply { isAccessible = true }.set(null, null)
        // An add right as the store is made joins the stored lines instead of replacing them.
        val shirt = runBlocking { api.product(120) }
        CustomerGraph.cartStore(ctx).add(AddToCartRequest(shirt))

        ActivityScenario.launch(MainActivity::class.java).use {
            tab("Cart")
            waitFor("Pepperpot & Bread")
            // 10,350 is the stored 3,850 plus the added shirt, so the file's lines and the new one
            // all show.
            waitFor("Subtotal: G$10,350")
        }
        // The write-back keeps the earlier drink line beside the shirt.
        rule.waitUntil(15_000) { file.readText().contains("Linen Shirt") && file.readText().contains("Mauby") }
    }

    @Test fun signedInABurstOfChangesSyncsOnceAndSignOutStopsSyncing() {
        signInWithCart(101)
        fun cartPuts() = app.stub.requestLog.count { it == "PUT /api/customer/cart" }

        repeat(3) { lineButton("Increase", "Pepperpot & Bread").performClick() }
        // After three quick increases, the wait is for the first PUT to reach the stub.
        rule.waitUntil(15_000) { app.stub.syncedCart(ada).isNotEmpty() }
        // The pause gives any further PUT time to arrive. Exactly one PUT, carrying quantity 1 + 3
        // = 4, shows the burst was merged.
        Thread.sleep(1_500)
        assertEquals(1, cartPuts())
        assertEquals(4L, app.stub.syncedCart(ada).single()["quantity"])

        tab("Account")
        waitFor("Sign out")
        click("Sign out")
        waitFor("Sign in")
        tab("Cart")
        lineButton("Increase", "Pepperpot & Bread").performClick()
        // Five of 1,800 after sign-out shows the cart still changes locally.
        waitFor("Subtotal: G$9,000")
        Thread.sleep(1_500)
        // The PUT count is unchanged, so a signed-out change is not synced.
        assertEquals(1, cartPuts())
    }

    @Test fun loadsAddressesFulfilmentPerStoreQuoteAndTotals() {
        // Mama's Kitchen (Vybz delivery), Spice Route Grill (no merchant pin), Threads (own G$500), Glow (pickup only).
        signInWithCart(101, 105, 120, 150)
        openCheckout()

        // The saved Home address starts selected, with its pin shown.
        rule.onNode(hasText("Home") and isSelectable()).assertIsSelected()
        waitFor("Work")
        waitFor("New address")
        waitFor("Pin: 6.81000, -58.16000")
        val vybz = rule.onAllNodes(hasText("Vybz delivery") and isSelectable())
        // The first store's platform delivery is chosen, while the second store's is disabled
        // because its merchant has no pin.
        vybz[0].assertIsSelected().assertIsEnabled()
        vybz[1].assertIsNotEnabled()
        waitFor("Vybz delivery (merchant location missing)")
        // One store's own G$500 delivery is selected, and the pickup-only store shows a disabled
        // G$0 delivery.
        rule.onNode(hasText("Delivery (G$500)") and isSelectable()).assertIsSelected()
        rule.onNode(hasText("Delivery (G$0)") and isSelectable()).assertIsNotEnabled()
        waitFor("Delivery unavailable")

        waitFor("Vybz delivery: G$200")
        assertTrue(app.stub.requestLog.any { it == "POST /api/delivery/quote" })
        // 11,400 is the four lines and tax of 1,596 is 14% of it. With the 500 store fee and the
        // 200 quote, the total is 13,696.
        waitFor("Subtotal: G$11,400")
        waitFor("Tax: G$1,596")
        waitFor("Store delivery: G$500")
        waitFor("Total: G$13,696")

        // The third Pickup choice drops exactly the 500 own-delivery fee, so it belongs to that
        // store.
        click("Pickup", 2)
        waitFor("Total: G$13,196")

        // Work's quote answers late, after Home is chosen again: its refusal must not land on Home.
        fun quotes() = app.stub.requestLog.count { it == "POST /api/delivery/quote" }
        // No quote may be in flight, so the counted baseline and the delay apply to Work's quote.
        rule.waitUntil(15_000) { !shown("Getting a delivery quote") }
        val asked = quotes()
        app.stub.slowNext["api/delivery/quote"] = 1_000
        click("Work")
        // Home is picked only after Work's quote request has gone out.
        rule.waitUntil(15_000) { quotes() > asked }
        rule.onNode(hasText("Home") and isSelectable()).performScrollTo().performClick()
        // The sleep outlasts the one-second delay, so Work's late refusal has arrived before the
        // check.
        Thread.sleep(1_500)
        rule.waitForIdle()
        assertFalse(shown("That drop-off point is outside"))

        // Choosing Work for real shows its address and both out-of-zone messages, so the refusal
        // does exist.
        click("Work")
        waitFor("1 Harbour Road")
        waitFor("This pin is outside the delivery zone.")
        waitFor("That drop-off point is outside the Vybz delivery zone.")
    }

    @Test fun validationMessagesComeInOrderThenTheFormIsSavedAndSent() {
        signInWithCart(110) // Corner Snacks: Vybz delivery
        // With no saved addresses, the form starts empty and without a pin.
        runBlocking { api.addresses().forEach { api.deleteAddress(it.id) } }
        openCheckout()
        waitFor("No drop-off pin yet")

        // Each Place order shows only the first failing rule, in the order name, email, pin, zone.
        click("Place order")
        waitFor("Please fill in your name.")
        field("Full name").performTextInput("Bea Vybz")
        field("Email").performTextInput("bea@")
        field("Address").performTextInput("5 Camp Street")
        field("City").performTextInput("Georgetown")
        click("Place order")
        waitFor("Please enter a valid email address.")
        // Appended to what was already typed, completing the email.
        field("Email").performTextInput("vybz.test")
        click("Place order")
        waitFor("Delivery needs a drop-off pin on the map.")
        // A geo link whose point lies outside the zone, so the form warns at once and Place order
        // then refuses.
        pinByLink("geo:6.0,-58.3", 6.0, -58.3)
        waitFor("This pin is outside the delivery zone.")
        click("Place order")
        waitFor("Your pin is outside the Vybz delivery zone")

        // A maps link with the point after the @, inside the zone, so the order goes through.
        pinByLink("https://www.google.com/maps/place/Shop/@6.8,-58.15,17z", 6.8, -58.15)
        click("Save this address")
        click("Place order")
        waitFor("Waiting for your payment to be confirmed…")
        // Saving kept exactly one address, the typed one, and the transaction carries the typed
        // name.
        assertEquals(listOf("5 Camp Street"), runBlocking { api.addresses() }.map { it.address })
        assertEquals("Bea Vybz", (app.stub.transactions(ada).last()["shipping"] as Map<*, *>)["full_name"])
    }

    @Test fun tickingShareLiveLocationChecksLocationAndTheOrderKeepsTheOptIn() {
        signInWithCart(110)
        openCheckout()
        val share = "Share live location with my rider"
        // With permission and location both on, ticking only reports that location is on.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        click(share)
        // Each snackbar is waited out: it covers the controls at the foot of the form.
        waitFor("Location is on — ")
        rule.waitGone("Location is on — ")

        // Unticked, then ticked without the permission: the system prompt, answered "deny".
        click(share)
        // Denied permission makes the tick raise the system prompt, which is answered here as
        // refused.
        shadowOf(ctx).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(share)
        rule.answerPermissionPrompt(rule.activity, PackageManager.PERMISSION_DENIED)
        waitFor("We'll ask again when your rider is on the way.")
        rule.waitGone("We'll ask again")
        click("Place order")
        waitFor("Waiting for your payment to be confirmed…")
        // The transaction still has the opt-in set despite the refusal.
        assertEquals(true, app.stub.transactions(ada).last()["share_live_location"])
    }

    @Test fun thePinPickerFollowsADragMyLocationAndRejectsUnusableLinks() {
        signInWithCart(110)
        openCheckout()
        click("Set pin on map")
        waitFor("Delivery pin")

        // Text without coordinates and an unresolvable short link each give their own error.
        rule.onNodeWithTag("pin_link_field").performTextInput("see you there")
        click("Use")
        waitFor("No coordinates found in that link")
        rule.onNodeWithTag("pin_link_field").performTextClearance()
        rule.onNodeWithTag("pin_link_field").performTextInput("https://maps.app.goo.gl/AbC123")
        click("Use")
        waitFor("Couldn't open that link — drag the map instead")

        // Dragging the map east moves the centred pin off the saved address.
        rule.onNodeWithTag("pin_picker_map").performTouchInput { swipeLeft() }
        // Any pin east of -58.15 shows that the drag moved it.
        rule.waitUntil(15_000) { pins().any { (_, lng) -> lng > -58.15 } }

        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(ctx.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The button is pressed before the fix arrives, so the picker has to take a location
        // reported later.
        rule.onNodeWithContentDescription("My location").performClick()
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.82; longitude = -58.14 })
        pinNear(6.82, -58.14, advance = true)
        click("Use this pin")
        rule.waitUntil(15_000) { !shown("Delivery pin") }
        pinNear(6.82, -58.14)
    }

    /** Places the order and settles its transaction at the gateway stand-in as [status]. */
    private fun payAndSettle(status: String, message: String? = null) {
        click("Place order")
        waitFor("Waiting for your payment to be confirmed…")
        // The transaction just created is the customer's last, and marking it sets the status the
        // next poll reads.
        app.stub.markTransaction(app.stub.transactions(ada).last()["transaction_id"] as String, status, message)
    }

    @Test fun placingAnOrderOpensThePaymentPageWaitsAndSucceedsOnceMarkedPaid() {
        signInWithCart(110)
        openCheckout()
        click("Place order")
        waitFor("Waiting for your payment to be confirmed…")
        val txid = app.stub.transactions(ada).last()["transaction_id"] as String
        val opened = shadowOf(rule.activity).nextStartedActivity
        // The payment page opens as an ACTION_VIEW intent at the stub's pay path for this
        // transaction.
        assertEquals(Intent.ACTION_VIEW to "${app.stub.url}pay/$txid", opened.action to opened.dataString)

        // The stand-in answers unpaid: the screen keeps waiting, then offers to check again.
        rule.waitUntil(15_000) {
            // Each check advances three seconds, and three status requests show the poll repeats
            // while the payment is unpaid.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            app.stub.requestLog.count { it.startsWith("GET /api/payment/transaction-status/") } >= 3
        }
        waitFor("Waiting for your payment to be confirmed…")
        // Every status request gets a 503 until the map is cleared, which brings up the
        // lost-contact message.
        app.stub.failing["api/payment/transaction-status"] = 503
        pollUntil("Lost contact with the payment service — check again shortly.")
        app.stub.failing.clear()

        app.stub.markTransaction(txid, "completed")
        // After the transaction is marked completed, Check again leads to the confirmation, and
        // the cart is emptied afterwards.
        click("Check again")
        pollUntil("Payment confirmed — thank you!")
        click("Keep shopping")
        tab("Cart")
        waitFor("Your cart is empty.")
    }

    @Test fun failedCancelledAndExpiredPaymentsShowTheirMessagesAndKeepTheCart() {
        signInWithCart(110)
        openCheckout()
        payAndSettle("failed", "Card declined")
        // Each outcome shows its own message, and Try again returns to the form for the next
        // attempt.
        pollUntil("Payment failed: Card declined")
        click("Try again")
        payAndSettle("cancelled")
        pollUntil("Payment was cancelled.")
        click("Try again")
        payAndSettle("expired")
        pollUntil("This payment window expired after 20 minutes.")
        click("Try again")
        rule.onNodeWithContentDescription("Back").performClick()
        // Back on the cart, which still holds the line after three unpaid attempts.
        waitFor("Subtotal: G$300")
    }

    @Test fun aRefusedCheckoutShowsTheServersText() {
        signInWithCart(130) // Gadget Hub delivers but offers no pickup.
        openCheckout()
        // The message shown comes from the server's refusal of pickup, not from the form's own
        // checks.
        click("Pickup")
        click("Place order")
        waitFor("Gadget Hub doesn't offer pickup.")
    }
}
