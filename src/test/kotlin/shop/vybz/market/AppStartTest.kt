/*
 * Starts the main activity on Robolectric from a freshly reset app, checks that the home screen
 * shows seeded content, then taps each bottom tab in turn and waits for text that only that screen
 * shows, ending back on Home.
 */
package shop.vybz.market

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 makes the reset run before the activity rule launches the app.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeShowsTheSeedAndTheTabsSwitchScreens() {
        rule.waitFor("Featured stores")
        // Index 0 is used because the same text may appear on more than one node.
        rule.onAllNodesWithText("Mama's Kitchen")[0].assertExists()
        rule.onAllNodesWithText("Shop by category")[0].assertExists()

        rule.tap("Search")
        rule.waitFor("Search products, brands")
        rule.tap("Stores")
        rule.waitFor("Search stores by name")
        rule.tap("Cart")
        rule.waitFor("Your cart is empty.")
        rule.tap("Account")
        rule.waitFor("Your account")
        rule.tap("Home")
        rule.waitFor("Featured stores")
    }
}
