package shop.vybz.market.account

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import shop.vybz.market.MainActivity
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.ApiClient
import shop.vybz.market.core.network.SupabaseLoginRequest
import shop.vybz.market.tap
import shop.vybz.market.waitFor

/**
 * Leaves [email]'s session on the device, as an earlier run of the app would: signed in through a client of
 * its own, so only the DataStore holds the tokens when the activity starts and boot restores them.
 * Runs between FreshApp and the activity rule.
 */
class SavedSession(private val email: String = "ada@vybz.test") : ExternalResource() {
    override fun before() = runBlocking {
        val client = ApiClient.fromContext(ApplicationProvider.getApplicationContext())
        client.sessions.adopt(client.supabaseAuth.signInWithPassword(SupabaseLoginRequest(email, "password")))
    }
}

/**
 * Opens the Account tab once boot has restored the saved session and then added its profile: the tab then loads
 * once, so no second load writes over what a test changes.
 */
fun AndroidComposeTestRule<*, MainActivity>.openRestoredAccount() {
    waitUntil(15_000) { CustomerGraph.apiClient(activity).sessions.current?.profile != null }
    tap("Account")
    waitFor("Save contact details")
}
