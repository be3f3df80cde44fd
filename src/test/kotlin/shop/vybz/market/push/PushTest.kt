/*
 * Tests push token upload and order notifications under Robolectric, calling the messaging
 * service's onNewToken and onMessageReceived directly in place of the messaging server. The rules
 * run in order: FreshApp, then ManifestProviders, then the activity rule. This sets Firebase up
 * from the manifest's providers before the activity starts. The token tests check the token in two
 * places: the stub's pushTokens or requestLog, and PushTokenStore on the device.
 */
package shop.vybz.market.push

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.vybz.market.FreshApp
import shop.vybz.market.MainActivity
import shop.vybz.market.R
import shop.vybz.market.signIn
import shop.vybz.market.waitFor
import shop.vybz.market.core.push.FirebasePush
import shop.vybz.market.core.push.PushTokenStore
import shop.vybz.market.core.push.VybzFirebaseMessagingService

/**
 * Starts the manifest's content providers, FirebaseInitProvider among them, as Android does when the
 * app's process starts; Robolectric doesn't. FirebaseApp is static, so each test gets its own.
 */
class ManifestProviders : ExternalResource() {
    override fun before() {
        // FirebaseApp instances live in static state, so clearing them lets the provider below set
        // up a new default app for this test.
        FirebaseApp.clearInstancesForTest()
        val app = RuntimeEnvironment.getApplication()
        // providers is null for a package that declares none, and the !! then throws. create(it)
        // hands each provider its ProviderInfo, as attaching does on a device.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    override fun after() = FirebaseApp.clearInstancesForTest()
}

/** Push tokens and order notifications, with the messaging server's part played by calls on the service. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val providers = ManifestProviders()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val ctx get() = rule.activity.applicationContext
    /**
     * This is a getter, so every read builds and creates a new service instance; the notification
     * test reads it once into a local.
     */
    private val service get() = Robolectric.buildService(VybzFirebaseMessagingService::class.java).create().get()

    /**
     * waitUntil throws a ComposeTimeoutException if check is still false after 15 s.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000, check)

    @Test fun firebaseStartsFromTheAppResourcesButGivesNoTokenHere() {
        assertTrue(FirebasePush.isAvailable())
        assertEquals(ctx.getString(R.string.project_id), FirebaseApp.getInstance().options.projectId)
        // No token is issued under Robolectric, so currentToken gives null here.
        assertNull(runBlocking { FirebasePush.currentToken() })
    }

    @Test fun aNewTokenIsSavedAndUploadedWhenSignedInAndSignOutClearsIt() {
        rule.signIn("ada@vybz.test")
        rule.waitFor("Sign out")
        service.onNewToken("tok-1")
        // Waits until the stub holds exactly this one token, mapped to the signed-in user's email.
        until { app.stub.pushTokens == mapOf("tok-1" to "ada@vybz.test") }
        assertEquals("tok-1", PushTokenStore.token(ctx))

        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        // Signing out must clear both the stub's row and the local copy.
        until { app.stub.pushTokens.isEmpty() && PushTokenStore.token(ctx) == null }
    }

    @Test fun aTokenSavedWhileSignedOutIsUploadedWhenASessionAppears() {
        service.onNewToken("tok-2")
        // While signed out the POST is still sent, but the stub answers 401 without a session, so
        // the token stays only in PushTokenStore.
        until { app.stub.requestLog.any { it == "POST /api/customer/push-token" } }
        assertEquals("tok-2", PushTokenStore.token(ctx))
        assertTrue(app.stub.pushTokens.isEmpty())

        rule.signIn("ada@vybz.test")
        rule.waitFor("Sign out")
        // The stored token is uploaded once sign-in gives a session.
        until { app.stub.pushTokens == mapOf("tok-2" to "ada@vybz.test") }
    }

    @Test fun eachMessageTypePostsItsNotificationOnTheOrdersChannel() {
        val notifications = ctx.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(notifications)
        val service = service
        // A data-only message; "x" is only the builder's required destination.
        fun receive(data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("x").setData(data).build())

        receive(mapOf("type" to "promo"))
        assertTrue(manager.allNotifications.isEmpty())

        for ((data, text) in listOf(
            mapOf("type" to "order_received") to "Payment confirmed — your order is with the store",
            mapOf("type" to "out_for_delivery") to "Your order is out for delivery",
            mapOf("type" to "job_update", "status" to "picked_up") to "The rider has your order — on the way",
            mapOf("type" to "cancellation_update", "decision" to "approved") to "Your cancellation request was approved",
            mapOf("type" to "cancellation_update", "decision" to "refused") to "Your cancellation request was declined",
        )) {
            receive(data)
            // The expected text is the assertion message, so a failure names its case. Earlier
            // notifications stay posted, so a match among any of them counts.
            assertTrue(text, manager.allNotifications.any { shadowOf(it).contentText == text && it.channelId == "orders" })
        }
        assertEquals("Orders", notifications.getNotificationChannel("orders").name)
    }
}
