/*
 * Exercises the signed-in account hub through MainActivity under Robolectric, against the stub
 * backend that FreshApp sets up. The rules run in order: FreshApp first, then SavedSession signs
 * ada in with a client of its own so only DataStore holds her tokens, then the activity starts and
 * its boot restores them. openRestoredAccount waits for the restored profile before opening the
 * Account tab, so each test starts on a loaded hub. Tests drive the screen by label, then check
 * the outcome on screen, in the CustomerGraph singletons or in the stub's request log.
 */
package shop.vybz.market.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.vybz.market.FreshApp
import shop.vybz.market.waitFor
import shop.vybz.market.waitGone
import shop.vybz.market.tap
import shop.vybz.market.type
import shop.vybz.market.MainActivity
import shop.vybz.market.core.CustomerGraph

/** The account hub of a signed-in customer (ada): each section's actions and their messages. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val saved = SavedSession()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every rule's before step, so the activity is already up and ada's session is
     * already on the device.
     */
    @Before fun openAccount() = rule.openRestoredAccount()

    @Test fun profileSavesNameAndWhatsAppAndFavouriteStoresShow() {
        rule.waitFor("Mama's Kitchen")
        rule.waitFor("Threads Boutique")
        rule.type("Name", "Ada King")
        rule.type("WhatsApp number", "5926000099")
        rule.tap("Save contact details")
        rule.waitFor("Contact details saved.")
        // Reading the profile from the client's current session checks that the save reached the
        // in-memory session, not only the text on screen.
        val profile = CustomerGraph.apiClient(rule.activity).sessions.current?.profile
        // Comparing a pair lets one assertion report both fields when either is wrong.
        assertEquals("Ada King" to "5926000099", profile?.name to profile?.whatsapp_number)
    }

    @Test fun addressesAreAddedEditedAndDeleted() {
        rule.waitFor("12 Main Street")
        rule.tap("Add address")
        rule.type("Label", "Gym")
        rule.type("Email", "ada@vybz.test")
        rule.type("Address", "3 Sea Wall")
        rule.type("City", "Georgetown")
        rule.type("Country", "Guyana")
        rule.tap("Save address")
        // The server's refusal shows in the dialog, which stays open until a save succeeds.
        rule.waitFor("Please fill in the name.")
        rule.type("Full name", "Ada Lovelace")
        rule.tap("Save address")
        rule.waitFor("Address saved.")
        // Waited for after the saved message: the dialog closes on a successful save, so this text
        // now comes from the address list.
        rule.waitFor("3 Sea Wall")

        // tap counts clickable nodes labelled Edit in tree order, so 2 is the third one; the steps
        // after it expect that to be the row of the address just added.
        rule.tap("Edit", 2)
        rule.type("Address", "4 Sea Wall")
        rule.tap("Save address")
        // The open dialog's Address field also holds 4 Sea Wall, so waiting for the dialog title
        // to go first keeps the next wait from passing on the field instead of the list.
        rule.waitGone("Edit address")
        rule.waitFor("4 Sea Wall")

        // Index 2 again picks the edited row; the original 12 Main Street must survive the delete.
        rule.tap("Delete", 2)
        rule.waitGone("4 Sea Wall")
        rule.waitFor("12 Main Street")
    }

    @Test fun savedItemsMoveToTheCartOffTheListAndToTheOtherList() {
        rule.waitFor("Summer Dress")
        rule.tap("Move to cart")
        // Exactly one cart line, for product 121, must come from the first Move to cart.
        assertEquals(listOf(121L), CustomerGraph.cartStore(rule.activity).state.value.items.map { it.productId })
        // The draft jacket (saved for later) can't be bought.
        rule.tap("Move to cart", 3)
        rule.waitFor("This item is no longer available.")

        rule.tap("Remove", 1)
        rule.waitGone("Bluetooth Speaker")
        rule.tap("Save for later")
        // Counts instead of a plain wait: after Save for later three rows carry Move to wishlist,
        // and after moving one, a single Save for later button is left.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Move to wishlist").fetchSemanticsNodes().size == 3 }
        rule.tap("Move to wishlist")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Save for later").fetchSemanticsNodes().size == 1 }
    }

    @Test fun subscriptionsPauseAndResume() {
        rule.waitFor("Plantain Chips · every 7 days · active")
        rule.tap("Pause")
        rule.waitFor("Plantain Chips · every 7 days · paused")
        rule.tap("Resume")
        rule.waitFor("Plantain Chips · every 7 days · active")
        // tap takes the first Pause and then the first Resume button, so only Plantain Chips
        // toggles and Mauby Drink stays paused throughout.
        rule.waitFor("Mauby Drink · every 14 days · paused")

        // Retrofit accepts the create call's field map, so the request goes out.
        val api = CustomerGraph.apiClient(rule.activity).api
        // runCatching drops both the reply and any error; only the request log entry below is
        // checked.
        runBlocking { runCatching { api.addReorderSubscription(mapOf("product_id" to 101L, "frequency_days" to 7)) } }
        // The stub logs each request as its method and path in one string.
        assertTrue("POST /api/customer/subscriptions" in app.stub.requestLog)
    }

    @Test fun supportTicketsAreCreatedAndAnswered() {
        rule.waitFor("Where is my order? · open")
        rule.tap("New ticket")
        rule.type("Subject", "Wrong size")
        rule.type("Message", "The dress is too small.")
        rule.tap("Send")
        rule.waitFor("Ticket sent — we'll reply by email.")
        rule.waitFor("Wrong size")
        // type uses onNode, which needs exactly one matching field, so the new-ticket form must
        // have closed and only the reply form's Message field be left.
        rule.tap("Reply")
        rule.type("Message", "Any news?")
        rule.tap("Send")
        rule.waitFor("Reply sent.")
    }
}
