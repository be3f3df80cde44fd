package shop.vybz.market.orders

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import shop.vybz.market.FreshApp
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.SupabaseLoginRequest
import shop.vybz.market.service.EXTRA_JOB_ID
import shop.vybz.market.service.LocationSharingService

/** LocationSharingService on its own, as the system runs it once the Orders screen has started it. */
@RunWith(RobolectricTestRunner::class)
class LocationSharingServiceTest {
    @get:Rule val app = FreshApp()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val locations = shadowOf(context.getSystemService(LocationManager::class.java)!!)
    private val looper = shadowOf(Looper.getMainLooper())
    private val started = mutableListOf<ServiceController<LocationSharingService>>()

    @Before fun signInWithLocationGranted() {
        val client = CustomerGraph.apiClient(context)
        runBlocking { client.sessions.adopt(client.supabaseAuth.signInWithPassword(SupabaseLoginRequest("ada@vybz.test", "password"))) }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun destroy() = started.forEach { it.destroy() }

    /** Starts the service for [jobId] and runs its first tick. */
    private fun start(jobId: Long): LocationSharingService =
        Robolectric.buildService(LocationSharingService::class.java, Intent().putExtra(EXTRA_JOB_ID, jobId))
            .create().startCommand(0, 1).also { started += it; looper.idle() }.get()

    private fun notificationText() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.last().extras.getString(Notification.EXTRA_TEXT)

    @Test fun pausedNotificationWhileNoProviderIsOn() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start(1006)
        assertEquals("Device location is off — sharing paused until you turn it back on.", notificationText())

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals("Your rider can see where you are until the delivery completes.", notificationText())
    }

    /** A fix from the GPS provider, now, handed to the service. */
    private fun fix() {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.81; longitude = -58.16
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        looper.idle()
    }

    /** Waits up to 15 s of wall-clock time for [done], which the service's IO pushes reach; fails with [what]. */
    private fun waitUntil(what: () -> String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline, what)
            Thread.sleep(50)
        }
    }

    @Test fun aFixSoonerAfterItsTickThanTheLastOneIsStillPushed() {
        start(1006)
        fix()
        // The service times pushes by the wall clock: the next fix comes 31 s after this one, the
        // tick period less the head start this fix had.
        Thread.sleep(31_000)
        looper.idleFor(Duration.ofSeconds(60))
        fix()
        waitUntil({ "pushed ${app.stub.locationPushes.size} of 2 fixes" }) { app.stub.locationPushes.size >= 2 }
    }

    @Test fun stopsItselfWithoutPermissionAndWhenTheServerAnswers404Or409() {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val refused = shadowOf(start(1006))
        // Started through startForegroundService, it still goes foreground before it stops.
        assertTrue(refused.isStoppedBySelf && refused.lastForegroundNotification != null)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // 9999 is no job of this customer (404); 1006 is delivered, so the delivery is over (409).
        app.stub.setDeliveryJobStatus(1006, "delivered")
        for (jobId in listOf(9999L, 1006L)) {
            start(jobId)
            fix()
            waitUntil({ "job $jobId: the service did not stop" }) { shadowOf(context).nextStoppedService != null }
        }
        assertTrue(app.stub.locationPushes.isEmpty())
    }
}
