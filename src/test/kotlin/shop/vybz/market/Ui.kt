package shop.vybz.market

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.robolectric.Shadows.shadowOf

/** Waits until some node shows [text] (a substring). */
fun ComposeTestRule.waitFor(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows [text] (a substring). */
fun ComposeTestRule.waitGone(text: String) = waitUntil(15_000) { !shows(text) }

/** True while some node shows [text] (a substring). */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Clicks the [index]th clickable node labelled [text], scrolled into view where it sits in a scrolling column. */
fun ComposeTestRule.tap(text: String, index: Int = 0) = onAllNodes(hasText(text) and hasClickAction())[index].run {
    runCatching { performScrollTo() }
    performClick()
}

/** Replaces the text of the field labelled [label]. */
fun ComposeTestRule.type(label: String, value: String) =
    onNode(hasText(label) and hasSetTextAction()).run {
        runCatching { performScrollTo() }
        performTextReplacement(value)
    }

/** Answers the system permission prompt that [activity] started last, [result] for each permission asked. */
fun ComposeTestRule.answerPermissionPrompt(activity: Activity, result: Int) {
    val prompt = shadowOf(activity).nextStartedActivity
    val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(names, prompt.getStringArrayExtra(names))
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(2) { result }))
    waitForIdle()
}

/** From the Account tab: opens LoginScreen and signs in as [email]. */
fun ComposeTestRule.signIn(email: String, password: String = "password") {
    tap("Account")
    tap("Sign in")
    type("Email", email)
    type("Password", password)
    tap("Sign in")
}
