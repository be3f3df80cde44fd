package shop.vybz.market

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    @Test fun homeShowsTheSeedAndTheTabsSwitchScreens() {
        waitFor("Featured stores")
        rule.onAllNodesWithText("Mama's Kitchen")[0].assertExists()
        rule.onAllNodesWithText("Shop by category")[0].assertExists()

        tab("Search")
        waitFor("Search products, brands")
        tab("Stores")
        waitFor("Search stores by name")
        tab("Cart")
        waitFor("Your cart is empty.")
        tab("Account")
        waitFor("Your account")
        tab("Home")
        waitFor("Featured stores")
    }
}
