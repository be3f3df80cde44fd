/*
 * Runs the app under Robolectric against the stub backend, reached as app.stub, and checks the
 * analytics calls it records. FreshApp has rule order 0, so it wraps the activity rule and its
 * setup runs before the activity starts. One test browses while signed in, then compares the
 * recorded calls, flattened to strings, and checks their session_id. The other makes every
 * api/analytics call answer 500 and checks that browsing still goes on.
 */
package shop.vybz.market.push

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.vybz.market.FreshApp
import shop.vybz.market.MainActivity
import shop.vybz.market.signIn
import shop.vybz.market.waitFor

/** Analytics through CustomerGraph.analytics, as the browse screens and the sign-in send them. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches only nodes that have both the text and a click action, so a plain label with the
     * same text is skipped. With scroll set, the node is first brought into view in its scrolling
     * list.
     */
    private fun click(text: String, scroll: Boolean = false) =
        rule.onNode(hasText(text) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()

    @Test fun browsingAndSignInReachTheServerWithOneSessionId() {
        rule.signIn("ada@vybz.test")
        rule.waitFor("Sign out")
        click("Search")
        rule.onNode(hasSetTextAction()).performTextInput("Speaker")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitFor("Bluetooth Speaker")
        click("Bluetooth Speaker", scroll = true)
        rule.waitFor("Add to cart")
        click("Add to cart", scroll = true)

        click("Stores")
        rule.waitFor("Harbour Row")
        click("Harbour Row")
        rule.waitFor("Gadget Hub")
        click("Gadget Hub")
        rule.waitFor("Search in this store")

        // Waits up to 15 s because the calls reach the stub asynchronously; six is the number of
        // distinct entries expected below.
        rule.waitUntil(15_000) { app.stub.analyticsEvents.size >= 6 }
        val events = app.stub.analyticsEvents
        // Joins the values that are present, in this key order. For example, a click record with
        // product_id 131 and source add_to_cart reads "click 131 add_to_cart".
        val seen = events.map { e ->
            listOf("kind", "event_type", "product_id", "source", "vendor_id", "metadata").mapNotNull { e[it] }.joinToString(" ")
        }
        assertEquals(
            setOf(
                "attach",
                "event search {q=Speaker, source=mobile_search}",
                "view 131",
                "click 131 add_to_cart",
                "event avenue_view {avenue=harbour-row}",
                "event vendor_storefront_view 4",
            ),
            seen.toSet(),
        )
        assertEquals(1, events.map { it["session_id"] }.toSet().size)
        assertNotNull(events.single { it["kind"] == "attach" }["user_id"])
    }

    @Test fun aFailingAnalyticsServerNeverReachesTheUser() {
        app.stub.failing["api/analytics"] = 500
        click("Stores")
        rule.waitFor("Harbour Row")
        click("Harbour Row")
        rule.waitFor("Gadget Hub")
        // The stub logs a request before it applies the failure, so a logged call with no recorded
        // row shows the event was sent and refused.
        rule.waitUntil(15_000) { "POST /api/analytics/event" in app.stub.requestLog }
        assertTrue(app.stub.analyticsEvents.isEmpty())
    }
}
