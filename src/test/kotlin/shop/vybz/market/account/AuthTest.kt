/*
 * Checks sign-in and sign-up from a signed-out start: only FreshApp runs before the activity, with
 * no saved session. The stub tells its accounts apart by email, and the email decides the outcome:
 * plain entry, the terms gate, or a blocked screen with its reason. Results are read from screen
 * text, the CustomerGraph session, and the stub's sentEmails and requestLog.
 */
package shop.vybz.market.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.vybz.market.FreshApp
import shop.vybz.market.waitFor
import shop.vybz.market.shows
import shop.vybz.market.tap
import shop.vybz.market.type
import shop.vybz.market.signIn
import shop.vybz.market.MainActivity
import shop.vybz.market.core.CustomerGraph
import shop.vybz.stubs.GoogleAccountProvider

/** Sign-in and its outcomes as AppRoot handles AuthEvent, forgot password, registration, Google sign-in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun signInEntersAndReturnsWhereTheUserWas() {
        rule.signIn("ada@vybz.test")
        rule.waitFor("Save contact details")
        // Welcome back is LoginScreen's heading, so its absence shows the app left the login
        // screen after entering the hub.
        assertFalse(rule.shows("Welcome back"))
    }

    @Test fun consentIsAskedAndAcceptingLetsTheUserIn() {
        rule.signIn("new@vybz.test")
        rule.waitFor("Terms of Service")
        rule.tap("Accept and continue")
        rule.waitFor("Save contact details")
        // Checked after Accept, so the session that stays in place must be the new account's.
        assertEquals("new@vybz.test", CustomerGraph.apiClient(rule.activity).sessions.current?.profile?.email)
        assertFalse(rule.shows("Terms of Service"))
    }

    @Test fun blockedAccountsLandOnBlockedScreen() {
        // signIn begins by tapping Account, so each round must end signed out on the Account tab,
        // which Your account marks, before the next email is tried.
        for ((email, why) in listOf(
            "vendor@vybz.test" to "This account is not a customer account.",
            "sus@vybz.test" to "Your account has been suspended.",
            "off@vybz.test" to "Your account is not active.",
        )) {
            rule.signIn(email)
            rule.waitFor(why)
            rule.waitFor("Can't sign you in")
            rule.tap("Sign out")
            rule.waitFor("Your account")
            // Signing out from the blocked screen ends the session on purpose and must not raise
            // the expiry dialog.
            assertFalse(rule.shows("Session expired"))
        }
    }

    @Test fun aWrongPasswordShowsTheErrorMessage() {
        rule.signIn("ada@vybz.test", "wrong")
        rule.waitFor("Incorrect email or password.")
        // The hub's save button must not appear, showing the wrong password left the user signed
        // out.
        assertFalse(rule.shows("Save contact details"))
    }

    @Test fun forgotPasswordSendsTheResetRequest() {
        rule.tap("Account")
        rule.tap("Sign in")
        rule.tap("Forgot password?")
        rule.waitFor("Reset your password")
        rule.type("Email", "ada@vybz.test")
        rule.tap("Send reset link")
        rule.waitFor("Check your email for a link to reset your password.")
        // sentEmails records kind and address pairs; exactly one recover mail to ada is expected.
        assertEquals(listOf("recover" to "ada@vybz.test"), app.stub.sentEmails)
    }

    @Test fun aSignUpWithASessionIsGatedAtOnce() {
        rule.tap("Account")
        rule.tap("Create account")
        rule.type("Name", "Grace Hopper")
        rule.type("Email", "grace@vybz.test")
        rule.type("Password", "secret1")
        rule.tap("Create account")
        // A new account has not accepted the terms yet.
        rule.waitFor("Terms of Service")
    }

    @Test fun aSignUpNeedingConfirmationShowsConfirmationAndResends() {
        // Set before the sign-up request so the stub answers it without a session.
        app.stub.confirmEmailRequired = true
        rule.tap("Account")
        rule.tap("Create account")
        rule.type("Name", "Grace Hopper")
        rule.type("Email", "grace@vybz.test")
        rule.type("Password", "secret1")
        rule.tap("Create account")
        rule.waitFor("Check your email")
        rule.tap("Resend confirmation")
        rule.waitFor("Confirmation email sent again.")
        // Two signup entries: the one sent at sign-up and the one from Resend confirmation.
        assertEquals(listOf("signup" to "grace@vybz.test", "signup" to "grace@vybz.test"), app.stub.sentEmails)
        rule.tap("Back to sign in")
        rule.waitFor("Welcome back")
    }

    @Test fun theGoogleButtonsSignInWithTheStandInAccount() {
        // Installed before any tap so both Google buttons find an account on the device.
        GoogleAccountProvider.install(rule.activity)
        rule.tap("Account")
        rule.tap("Sign in")
        rule.tap("Continue with Google")
        rule.waitFor("Save contact details")
        rule.tap("Sign out")
        rule.waitFor("Your account")
        rule.tap("Create account")
        rule.tap("Sign up with Google")
        rule.waitFor("Google User")
        // One id_token grant per Google button, so a count of two shows both the sign-in and the
        // sign-up reached the token exchange.
        assertEquals(2, app.stub.requestLog.count { "grant_type=id_token" in it })
    }
}
