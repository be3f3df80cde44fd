package shop.vybz.market.account

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import shop.vybz.market.core.network.ApiClient
import shop.vybz.market.core.network.SupabaseLoginRequest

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
