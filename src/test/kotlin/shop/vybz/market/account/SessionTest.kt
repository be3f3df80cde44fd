/*
 * Follows the session's life: restored from DataStore at start, refreshed after the stub expires
 * access tokens, ended with the expiry dialog when refresh tokens are revoked as well, and ended
 * by sign-out. SavedSession puts ada's tokens on the device before the activity starts. Each test
 * opens the Account tab itself, and the stub's expire and revoke switches make the next authorised
 * call fail.
 */
package shop.vybz.market.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.vybz.market.FreshApp
import shop.vybz.market.waitFor
import shop.vybz.market.shows
import shop.vybz.market.tap
import shop.vybz.market.MainActivity
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.session.DataStoreTokenStore

/** The session: restored at start, refreshed silently, expired when the refresh fails, ended by sign-out. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val saved = SavedSession()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun openAccount() = rule.openRestoredAccount()

    @Test fun aSavedSessionIsRestoredAtStart() {
        openAccount()
        rule.waitFor("Ada Lovelace")
    }

    @Test fun aRejectedAccessTokenIsRefreshedSilently() {
        openAccount()
        val sessions = CustomerGraph.apiClient(rule.activity).sessions
        // Kept so the assertion below can show the session took a new token from the refresh.
        val stale = sessions.accessToken
        app.stub.expireAccessTokens()
        // Saving is the first authorised call after the expiry, so it must set off the refresh and
        // still succeed.
        rule.tap("Save contact details")
        rule.waitFor("Contact details saved.")
        // Exactly one refresh grant is expected for the one refused call.
        assertEquals(1, app.stub.requestLog.count { "grant_type=refresh_token" in it })
        assertNotEquals(stale, sessions.accessToken)
        assertFalse(rule.shows("Session expired"))
    }

    @Test fun aFailedRefreshShowsSessionExpiredAndSignInOpensLogin() {
        openAccount()
        // Revoking first makes the refresh that follows the refused save fail too.
        app.stub.revokeRefreshTokens()
        app.stub.expireAccessTokens()
        rule.tap("Save contact details")
        rule.waitFor("Session expired")
        assertEquals(1, app.stub.requestLog.count { "grant_type=refresh_token" in it })
        // hasAnyAncestor(isDialog()) limits the match to the dialog's own Sign in button, since
        // onNode fails if any other clickable Sign in node also matches.
        rule.onNode(hasText("Sign in") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitFor("Welcome back")
        assertFalse(rule.shows("Session expired"))
    }

    // That sign-out also clears the push token on the server and the device is push/PushTest's.
    @Test fun signOutClearsTheSessionWithoutTheExpiryDialog() {
        openAccount()
        rule.tap("Sign out")
        rule.waitFor("Your account")
        assertNull(CustomerGraph.apiClient(rule.activity).sessions.current)
        // A new DataStoreTokenStore reads what is persisted, so null means sign-out also erased
        // the stored tokens, not only the in-memory session.
        assertNull(runBlocking { DataStoreTokenStore(rule.activity).load() })
        assertFalse(rule.shows("Session expired"))
    }
}
