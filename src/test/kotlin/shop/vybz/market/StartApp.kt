package shop.vybz.market

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README), not part of the test run: the stub backend on this machine and MainActivity
 * under Robolectric pointed at it; prints what the first screen shows once Home has loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + children.flatMap { it.texts() }

    @Test fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Featured stores").fetchSemanticsNodes().isNotEmpty() }
        println("Backend: ${System.getProperty("vybz.backend.url")}")
        println("First screen shows:")
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println("  $it") }
    }
}
