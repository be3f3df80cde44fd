/*
 * Drives the Orders screen end to end through MainActivity under Robolectric. Each test signs in
 * from Account, opens Orders and acts on nodes found by their text. FreshApp's stub serves the
 * seeded orders and lets tests fail endpoints, change transaction or delivery-job status and read
 * recorded location pushes. Server answers arrive off the main thread, so the tests wait
 * explicitly for text, let snackbars clear and scroll rows into view before clicking them.
 */
package shop.vybz.market.orders

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.market.FreshApp
import shop.vybz.market.MainActivity
import shop.vybz.market.waitFor
import shop.vybz.market.answerPermissionPrompt
import shop.vybz.market.markTransaction
import shop.vybz.market.service.EXTRA_JOB_ID
import shop.vybz.market.service.LocationSharingService

/** The Orders jobs through MainActivity: Account -> Orders, signed in, against the stub's seed. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * Order 0 makes FreshApp the outer rule, so it is set up before the compose rule launches the
     * activity and torn down after it.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for a snackbar to show [text] and go again, so that it covers no button at the bottom. */
    private fun snackbar(text: String) {
        rule.waitFor(text)
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * onNode fails when more than one node matches, so requiring a click action narrows a label
     * such as Sign in or Orders to its control.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** The first node with [text], scrolled into view in the orders list. */
    private fun scrolledTo(text: String): SemanticsNodeInteraction {
        // The container is scrolled until a row with the text exists in the tree. Then the first
        // of possibly several matches is scrolled fully into view so it can be clicked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return rule.onAllNodesWithText(text)[0].performScrollTo()
    }

    /** The activity started last (Robolectric hands them back newest first). */
    private fun lastStarted(): Intent = shadowOf(rule.activity).nextStartedActivity

    /**
     * An account other than the default must also accept a terms prompt after signing in. waitText
     * is the text whose appearance proves the orders call has answered, either a seeded item or an
     * error.
     */
    private fun openOrders(email: String = "ada@vybz.test", waitText: String = "Curry Chicken Roti") {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Account")
        // The first Sign in opens the form from Account; the second submits it.
        click("Sign in")
        rule.onNode(hasText("Email") and hasSetTextAction()).performTextInput(email)
        rule.onNode(hasText("Password") and hasSetTextAction()).performTextInput("password")
        click("Sign in")
        if (email != "ada@vybz.test") { rule.waitFor("Accept and continue"); click("Accept and continue") }
        // The clickable Orders entry appears only once sign-in has finished, so polling here
        // covers the network round trip.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Orders") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("Orders")
        rule.waitFor(waitText)
    }

    @Test fun listsOrdersPaymentsAndTheRiderAndReloadsOnEntry() {
        openOrders()
        rule.onNodeWithText("My Orders").assertExists()
        rule.onNodeWithText("Rider Ravi is on the way to pick up your order").assertExists()
        rule.onNodeWithText("Order …Z-1003").assertExists()
        rule.onNodeWithText("VYBZ-1007… · G$3,650").assertExists()
        rule.onNodeWithText("×1 · G$2,366").assertExists()
        // These rows sit further down the list and have to be scrolled to before they can be
        // asserted.
        scrolledTo("×1 · G$1,440 incl. G$100 service")
        scrolledTo("×1 · G$7,410")

        // Marking VYBZ-1007 completed and entering Orders again checks that the screen reloads on
        // entry, not just once.
        app.stub.markTransaction("VYBZ-1007", "completed")
        rule.onNode(hasContentDescription("Back")).performClick()
        click("Orders")
        // Waiting for a seeded item first makes sure the reload has finished before the
        // pending-payments section is checked as gone.
        rule.waitFor("Phone Charger")
        assertTrue(rule.onAllNodesWithText("Payments awaiting confirmation").fetchSemanticsNodes().isEmpty())
    }

    @Test fun errorOffersTryAgainAndNoOrdersShowsTheEmptyText() {
        // This account has no orders. The failure text shows first; after the failure is cleared,
        // Try again proves the retry path and then shows the empty state.
        app.stub.failing["api/customer/orders"] = 500
        openOrders("new@vybz.test", waitText = "The stub was told to fail this call.")
        app.stub.failing.clear()
        click("Try again")
        rule.waitFor("No orders yet — your purchases land here.")
    }

    @Test fun receiptIsSavedInTheCacheAndSharedThroughTheFileProvider() {
        openOrders()
        scrolledTo("Receipt").performClick()
        // Only Compose's own waits run the main looper, where the download resumes.
        rule.waitUntil(15_000) { rule.waitForIdle(); shadowOf(rule.activity).peekNextStartedActivity() != null }
        // The receipt is saved under cacheDir/receipts and named after the order reference.
        // Reading it as ISO-8859-1 maps each byte to one char, so the %PDF header check on the
        // binary file is exact.
        val file = File(rule.activity.cacheDir, "receipts/vybz-receipt-VYBZ-1003.pdf")
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        val chooser = lastStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals("content://shop.vybz.market.fileprovider/receipts/receipts/vybz-receipt-VYBZ-1003.pdf", stream.toString())

        // A 409 on the receipt endpoint shows the server's error text instead of starting a share.
        app.stub.failing["api/customer/orders/VYBZ-1003/receipt"] = 409
        scrolledTo("Receipt").performClick()
        rule.waitFor("The stub was told to fail this call.")
    }

    @Test fun cancellationRequestIsSentAndARefusalIsShown() {
        openOrders()
        scrolledTo("Request cancel").performClick()
        rule.onNode(hasText("Reason (required)") and hasSetTextAction()).performTextInput("Ordered twice")
        click("Send request")
        rule.waitFor("Cancellation requested.")
        rule.waitFor("Cancellation requested — awaiting the merchant")

        // The rider picks the order up while the second request is being written.
        scrolledTo("Request cancel").performClick()
        // The status changes after the dialog opens but before sending, so the server refuses the
        // second request and the refusal text is shown.
        app.stub.setDeliveryJobStatus(1006, "picked_up")
        rule.onNode(hasText("Reason (required)") and hasSetTextAction()).performTextInput("Too late")
        click("Send request")
        rule.waitFor("This order can no longer be cancelled.")
    }

    @Test fun reviewIsCreatedEditedAndDeleted() {
        openOrders()
        fun openReview(title: String) {
            scrolledTo("Review").performClick()
            rule.waitFor(title)
            // The dialog can open with its Submit or Save button disabled, so the wait goes on
            // until that button is enabled.
            rule.waitUntil(15_000) {
                rule.onAllNodes(hasText(if (title == "Edit review") "Save" else "Submit") and isEnabled())
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
        openReview("Write a review")
        // Clicking the fourth star gives a rating of four, which the edit dialog later shows as
        // exactly one empty star.
        rule.onAllNodesWithText("★")[3].performClick()
        rule.onNode(hasText("Title (optional)") and hasSetTextAction()).performTextInput("Crunchy")
        click("Submit")
        snackbar("Review saved — thank you!")

        // myReview finds the customer's own review: the dialog edits it, rating included.
        openReview("Edit review")
        rule.onNodeWithText("Crunchy").assertExists()
        assertEquals(1, rule.onAllNodesWithText("☆").fetchSemanticsNodes().size)
        rule.onNode(hasText("Title (optional)") and hasSetTextAction()).performTextReplacement("Very crunchy")
        click("Save")
        snackbar("Review saved — thank you!")

        openReview("Edit review")
        rule.onNodeWithText("Very crunchy").assertExists()
        click("Delete")
        snackbar("Review removed.")
        // After deletion the dialog opens as a new review again, showing that the review is gone.
        openReview("Write a review")
    }

    @Test fun locationSharingPassesTheGateThenPushesFixesUntilStoppedFromTheScreen() {
        openOrders()
        val activity = rule.activity
        val shadowApp = shadowOf(activity.application)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java)!!)
        fun answerPrompt(result: Int) = rule.answerPermissionPrompt(activity, result)
        // onNode needs a single match, so the sharing switch must be the only toggleable node on
        // the screen.
        val switch = rule.onNode(isToggleable())

        // Refused while the system may still ask: a snackbar. Refused for good: the app settings dialog.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // The rationale flag is true, so the denial is taken as one the system may still ask about
        // again, and only a snackbar is shown.
        switch.performClick()
        answerPrompt(PackageManager.PERMISSION_DENIED)
        rule.waitFor("Location permission is needed to share your location.")
        // With the rationale flag off, a second denial counts as permanent, and the screen offers
        // the app settings dialog instead.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        switch.performClick()
        answerPrompt(PackageManager.PERMISSION_DENIED)
        click("Open app settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastStarted().action)

        // Granted with the device's location off: the location settings dialog, re-checked on return.
        locations.setLocationEnabled(false)
        switch.performClick()
        // The shadow grants the permissions before the prompt is answered, so the app's own
        // permission check agrees with the granted result.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answerPrompt(PackageManager.PERMISSION_GRANTED)
        click("Open location settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, lastStarted().action)
        locations.setLocationEnabled(true)
        // Pausing and resuming the activity acts as the return from the settings screen, which
        // makes the app check location again and start sharing.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitFor("Sharing live location with your rider")

        // The screen only asks the system to start the service. The test takes that intent and
        // builds and starts the service itself.
        val started = shadowApp.nextStartedService
        assertEquals(LocationSharingService::class.java.name, started.component!!.className)
        assertEquals(1006L, started.getLongExtra(EXTRA_JOB_ID, -1))
        val service = Robolectric.buildService(LocationSharingService::class.java, started).create().startCommand(0, 1)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.get().foregroundServiceType)
        // Each tick asks for one fix, which the stub records against the job.
        shadowOf(Looper.getMainLooper()).idle()
        // Both the wall time and the elapsed-realtime time are set to now, so the fix is as fresh
        // as a real one.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.81; longitude = -58.16
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The push runs off the main thread, so the test polls the stub's record instead of only
        // idling the looper.
        rule.waitUntil(15_000) { app.stub.locationPushes.isNotEmpty() }
        // Exactly one push is expected, and only its job id and latitude are compared.
        assertEquals(listOf(1006L to 6.81), app.stub.locationPushes.map { it["job_id"] to it["lat"] })

        // Switching off shows the prompt text again and stops the service. Destroying the built
        // instance afterwards ends its ticks.
        switch.performClick()
        rule.waitFor("Help your rider find you — share live location")
        assertEquals(LocationSharingService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        service.destroy()
    }
}
