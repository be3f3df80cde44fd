/*
 * Walks the browse screens through MainActivity against the stub: home with a failed first load, a
 * category with paging and sorting, search with filters, the stores list by avenue and lane, a
 * store page, and product detail. Private helpers wrap the waits, clicks, scrolling and typing the
 * tests repeat. A TestWatcher between FreshApp and the activity rule arms a server failure for
 * tests whose names start with home, because Home loads as the activity launches. Checks read
 * screen text, node bounds, the stub's request log and the analytics events it recorded.
 */
package shop.vybz.market.browse

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.market.FreshApp
import shop.vybz.market.MainActivity

/** The browse jobs through MainActivity against the stub: home, category, search, stores, a store, a product. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    @get:Rule(order = 0) val app = FreshApp()
    /** Home loads as the activity starts, so its failure is set up before the launch. */
    @get:Rule(order = 1) val failHome = object : TestWatcher() {
        override fun starting(d: Description) {
            // Keyed on the method name, so only homeRetries… sees the 500; it stays until that
            // test clears failing.
            if (d.methodName.startsWith("home")) app.stub.failing["api/products/categories"] = 500
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match, so a label inside a longer text also counts.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits until [text] shows and, when given, [gone] no longer does. */
    private fun waitFor(text: String, gone: String? = null) = rule.waitUntil(15_000) { has(text) && (gone == null || !has(gone)) }
    private fun waitGone(text: String) = rule.waitUntil(15_000) { !has(text) }
    /**
     * Polls the stub's recorded analytics events for up to 15 s until one of [kind] passes [test].
     */
    private fun waitEvent(kind: String, test: (Map<String, Any?>) -> Boolean) =
        rule.waitUntil(15_000) { app.stub.analyticsEvents.any { it["kind"] == kind && test(it) } }
    /**
     * onNode fails when more than one clickable node carries the label, so tab labels must be
     * unique among clickable nodes.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()
    /** Clicks the first node showing [text], scrolled into view where it sits in a scrolling container. */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()

    /** Scrolls the screen's outer lazy list to [m], waiting while the list is still loading. */
    private fun scrollTo(m: SemanticsMatcher) = rule.waitUntil(15_000) {
        // performScrollToNode throws while the list has no matching item yet, so runCatching turns
        // each failed try into another poll.
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m) }.isSuccess
    }

    /**
     * Clears, types and submits with the IME action; onNode needs the screen to show exactly one
     * text field.
     */
    private fun type(text: String) =
        rule.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput(text); performImeAction() }

    /**
     * Fills the LoginScreen that a signed-out action opened; the callers then carry on as if back
     * on the screen they came from.
     */
    private fun signIn() {
        waitFor("Welcome back")
        rule.onNodeWithText("Email").performTextInput("ada@vybz.test")
        rule.onNodeWithText("Password").performTextInput("password")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    @Test
    fun homeRetriesAFailedLoadThenOpensACategoryAStoreAndAProduct() {
        // The 500 on the categories call shows as this message.
        waitFor("Server error — try again later.")
        // Cleared before Try again so the retry succeeds.
        app.stub.failing.clear()
        click("Try again")
        waitFor("Featured stores")
        assertTrue(has("Shop by category") && has("Food & Drink"))
        val log = app.stub.requestLog
        assertTrue(log.contains("GET /api/vendor/featured?limit=8"))
        // Food rows leave out restaurant-menu, and the next check shows neither restaurant-menu
        // nor garden is ever fetched as a category of its own.
        assertTrue(log.contains("GET /api/products?category=food&exclude_category=restaurant-menu&limit=8"))
        assertTrue(log.contains("GET /api/products?category=beauty&limit=8"))
        assertTrue(log.none { "?category=restaurant-menu" in it || "?category=garden" in it })

        click("Food & Drink")
        waitFor("Beverages")
        back()
        click("Mama's Kitchen")
        waitFor("Home-style Guyanese cooking")
        back()
        // Today's menu sits further down the home list, so it is scrolled into view before it is
        // checked.
        scrollTo(hasText("Pepperpot & Bread"))
        assertTrue(has("Today's menu"))
        click("Pepperpot & Bread")
        waitFor("Whole portion")
    }

    @Test
    fun categoryShowsChildrenPagesToTheEndAndSortsWithoutRefetching() {
        waitFor("Shop by category")
        click("Food & Drink")
        waitFor("Beverages")
        // The All chip marks the child categories row.
        rule.onNodeWithText("All").assertExists()
        click("Snacks")
        waitFor("Plantain Chips")
        back()
        // Two backs: out of Snacks, then out of Food & Drink back to Home.
        back()

        // !hasClickAction picks the Beauty section heading rather than the clickable Beauty
        // category chip.
        scrollTo(hasText("Beauty") and !hasClickAction())
        rule.onAllNodesWithText("See all").onLast().performScrollTo().performClick()
        waitFor("Aloe Face Wash")
        scrollTo(hasText("Load more"))
        click("Load more")
        scrollTo(hasText("Jasmine Perfume Oil"))
        // Scrolling to the list's end after the second page: with every page in, no Load more
        // button is composed there.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToIndex(23)
        rule.onNodeWithText("Load more").assertDoesNotExist()
        // Product requests counted before sorting, so the last assertion can show the sort fetched
        // nothing.
        val fetched = app.stub.requestLog.count { it.startsWith("GET /api/products?") }
        assertTrue(app.stub.requestLog.contains("GET /api/products?status=active&category=beauty&limit=20&offset=20"))

        click("Sort: Featured")
        click("Price: High to Low")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToIndex(0)
        // top reads a node's on-screen top edge; a smaller value sits higher, so the perfume oil
        // must be above the bath salts after the high-to-low sort.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(has("Sort: Price: High to Low") && top("Jasmine Perfume Oil") < top("Lavender Bath Salts"))
        assertEquals(fetched, app.stub.requestLog.count { it.startsWith("GET /api/products?") })
    }

    @Test
    fun searchSubmitsFiltersByServerOptionsAndShowsNoResultsAndErrors() {
        tab("Search")
        waitFor("Search products, brands")
        // type submits with the IME action, so this runs a submitted search.
        type("argan")
        waitFor("Argan Shampoo")
        assertTrue(has("Argan Conditioner"))
        // The search analytics event carries the query under q in its metadata map.
        waitEvent("event") { it["event_type"] == "search" && (it["metadata"] as Map<*, *>)["q"] == "argan" }

        waitFor("Brand")
        click("Brand")
        click("Island Bloom")
        // gone makes the wait hold only once the brand filter has dropped the shampoo, not just
        // while the conditioner still shows.
        waitFor("Argan Conditioner", gone = "Argan Shampoo")
        click("Clear filters")
        waitFor("Argan Shampoo")
        click("Imported")
        // Imported combined with the argan query leaves nothing, shown as No results.
        waitFor("No results")
        click("Clear filters")
        waitFor("Argan Shampoo")

        // With the query cleared, the filters that follow apply to all products.
        rule.onNodeWithContentDescription("Clear search").performClick()
        // Fails every call under api/products; the screen then shows the stub's own error message.
        app.stub.failing["api/products"] = 500
        click("Imported")
        waitFor("The stub was told to fail this call.")
        app.stub.failing.clear()
        click("Try again")
        waitFor("Bluetooth Speaker")
        click("Gender")
        click("unisex")
        // unisex keeps Wireless Earbuds and drops Bluetooth Speaker.
        waitFor("Wireless Earbuds", gone = "Bluetooth Speaker")
    }

    @Test
    fun storesFilterByAvenueAndLaneSearchByNameAndOpenAStore() {
        tab("Stores")
        waitFor("Mama's Kitchen")
        // Choosing an avenue lists its lanes; a lane then narrows the stores to those on it.
        click("Market Square")
        waitFor("Style Lane")
        click("Style Lane")
        waitFor("Threads Boutique", gone = "Mama's Kitchen")
        click("Food Court")
        waitFor("Mama's Kitchen", gone = "Threads Boutique")
        waitEvent("event") { it["event_type"] == "avenue_view" }
        click("Featured")
        // Featured replaces the avenue row, so Food Court going marks the switch.
        waitGone("Food Court")
        // The featured list's load writes its stores over whatever list shows then, so it must finish first.
        waitGone("Loading stores…")

        type("gadget")
        waitFor("Gadget Hub", gone = "Mama's Kitchen")
        // Store searches from this screen tag source mobile_stores in the event metadata.
        waitEvent("event") { (it["metadata"] as? Map<*, *>)?.get("source") == "mobile_stores" }
        click("Gadget Hub")
        waitFor("Phones, audio and accessories")
    }

    @Test
    fun storePageFiltersItsProductsOpensWhatsAppAndTogglesTheFavouriteAfterSignIn() {
        tab("Stores")
        // The featured list's load writes its stores over whatever list shows then, so it must finish first.
        waitFor("Mama's Kitchen")
        click("Harbour Row")
        waitFor("Tech Alley")
        click("Gadget Hub")
        waitFor("Phones, audio and accessories")
        scrollTo(hasText("phones"))
        click("phones")
        waitFor("Android Phone A5", gone = "Wireless Earbuds")
        click("All")
        // performTextInput, not type: no IME action is sent, so the store page must filter as the
        // text changes.
        rule.onNode(hasSetTextAction()).performTextInput("charger")
        waitFor("Phone Charger", gone = "Android Phone A5")

        scrollTo(hasText("WhatsApp"))
        click("WhatsApp")
        // Robolectric records the ACTION_VIEW intent instead of starting it; the wa.me link
        // carries the store's number.
        val chat = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://wa.me/5926004444", chat.dataString)

        // Signed out, this tap leads to LoginScreen; after signIn the store page shows again and
        // the tap is repeated to actually add the favourite.
        click("Add to favourites")
        signIn()
        waitFor("Add to favourites")
        click("Add to favourites")
        waitFor("Remove from favourites")
        assertTrue(app.stub.requestLog.contains("POST /api/customer/favorite-stores"))
    }

    @Test
    fun productDetailAddsTheChosenPortionAndQuantityToTheCart() {
        scrollTo(hasText("Pepperpot & Bread"))
        click("Pepperpot & Bread")
        waitFor("Whole portion")
        // G$1,800 is the whole portion's price; choosing Half portion switches it to G$1,000.
        assertTrue(has("G$1,800"))
        scrollTo(hasText("Half portion"))
        click("Half portion")
        waitFor("G$1,000")
        scrollTo(hasText("Cucumber salad"))
        assertTrue(has("Serve with") && has("Plait bread") && has("Sides"))

        scrollTo(hasText("★ 4.3 · 12 reviews"))
        scrollTo(hasText("More reviews"))
        click("More reviews")
        scrollTo(hasText("Kezia", substring = true))
        // Once More reviews has loaded the rest, the button is no longer composed.
        rule.onNodeWithText("More reviews").assertDoesNotExist()

        scrollTo(hasText("Quantity: 1"))
        // - at 1 leaves the quantity at 1, so the two + taps reach 3.
        click("-")
        click("+")
        click("+")
        assertTrue(has("Quantity: 3"))
        click("Add to cart")
        waitFor("Your cart")
        // The line total G$3,000 is 3 × G$1,000 for the half portion.
        assertTrue(has("Half portion") && has("G$1,000 each · G$3,000"))
        // Both the add_to_cart click and a view event must be recorded for product 101.
        waitEvent("click") { it["source"] == "add_to_cart" && (it["product_id"] as Number).toLong() == 101L }
        waitEvent("view") { (it["product_id"] as Number).toLong() == 101L }
    }

    @Test
    fun productDetailOffersWhatMenuStockAndStoreAllowWithVariantsAlternatesAndWishlist() {
        // Expected labels follow the device clock: Saturday Soup sells only on Saturday and is
        // pre-ordered on other days, Cook-up Rice pre-orders before 11, sells until 15 and is
        // closed from 15 on; at 14:00, for example, it expects Add to cart. The stock and
        // display-only items ignore time.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val expected = mapOf(
            "Coconut Water" to "Out of stock",
            "Handcrafted Vase" to "Display only",
            "Saturday Soup" to if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) "Add to cart" else "Pre-order",
            "Cook-up Rice" to if (hour < 11) "Pre-order" else if (hour < 15) "Add to cart" else "Closed now",
        )
        tab("Search")
        fun open(name: String) {
            type(name)
            // !hasSetTextAction keeps the search field, which also holds the name, out of the
            // match, and the wait for exactly one result lets onNode click it.
            val result = hasText(name) and !hasSetTextAction()
            rule.waitUntil(15_000) { rule.onAllNodes(result).fetchSemanticsNodes().size == 1 }
            rule.onNode(result).performClick()
            scrollTo(hasText("Quantity: 1"))
        }
        expected.forEach { (name, action) ->
            open(name)
            scrollTo(hasText(action))
            // The two labels that allow no purchase must be disabled buttons.
            if (action == "Out of stock" || action == "Display only") rule.onNodeWithText(action).assertIsNotEnabled()
            back()
        }

        open("Curry Chicken Roti")
        scrollTo(hasText("Boneless"))
        click("Boneless")
        // Choosing Boneless changes the price to G$1,900 and shows its description.
        assertTrue(has("G$1,900") && has("Boneless chicken"))
        back()
        open("Linen Shirt")
        scrollTo(hasText("XL"))
        click("XL")
        // The XL size carries its own price, which must show once it is chosen.
        waitFor("G$7,000")
        scrollTo(hasText("Save to wishlist"))
        click("Save to wishlist")
        // Signed out, the first wishlist tap leads to LoginScreen; after sign-in the product page
        // is back and the tap is repeated.
        signIn()
        scrollTo(hasText("Save to wishlist"))
        click("Save to wishlist")
        scrollTo(hasText("Remove from wishlist"))
        assertTrue(app.stub.requestLog.contains("POST /api/customer/saved-items"))
    }
}
