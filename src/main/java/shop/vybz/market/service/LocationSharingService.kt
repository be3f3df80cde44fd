package shop.vybz.market.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import retrofit2.HttpException
import shop.vybz.market.R
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.util.LocationGate

/**
 * Foreground service that shares the customer's location with their rider
 * during a delivery. Pushes a single provider fix every [INTERVAL_MS] while
 * running, swapping the notification to a "paused" message while location is
 * off, and stops itself when the server rejects a push with 404/409.
 */
class LocationSharingService : Service(), LocationListener {

    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later pushes still launch.
     * onDestroy cancels any push still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ticks run on the main looper, so paused and the notification swaps are only touched from the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var jobId: Long = -1L
    private var paused = false
    /** Timestamp of the last pushed fix, used to throttle pushes. */
    private var lastPushAt = 0L

    /**
     * Each run reschedules itself, and this here is the Runnable. One post starts a loop that
     * lasts until onDestroy clears the handler.
     */
    private val tick = object : Runnable {
        override fun run() {
            requestSingleFix()
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel(this)
        // Set in onCreate and cleared in onDestroy, so it follows the instance's lifetime,
        // including starts rejected below.
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra becomes -1, which the check below rejects.
        jobId = intent?.getLongExtra(EXTRA_JOB_ID, -1L) ?: -1L
        if (jobId <= 0L || !LocationGate.permissionGranted(this)) {
            // A start through startForegroundService must reach startForeground even when it is
            // rejected. Without the location permission the system may refuse it, and the service
            // still stops.
            try { goForeground(buildNotification(SHARING_TEXT)) } catch (_: SecurityException) {}
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start while location is off keeps the paused text.
        goForeground(buildNotification(if (paused) PAUSED_TEXT else SHARING_TEXT))
        // A start while already running posts another tick loop. The lastPushAt check limits how
        // often their fixes are pushed.
        handler.post(tick)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A null token removes every pending tick, which ends the loop.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        val now = System.currentTimeMillis()
        // The gap is half the tick period, so a fix that comes sooner after its tick than the last
        // one did is still pushed. After a push at 70000 ms a fix at 90000 is dropped and one at
        // 100000 is pushed.
        if (now - lastPushAt < INTERVAL_MS / 2) return
        lastPushAt = now
        // Copied so the push uses the job id current when the fix arrived, even if a later start
        // changes jobId.
        val id = jobId
        scope.launch {
            try {
                CustomerGraph.apiClient(applicationContext).api.pushDeliveryLocation(
                    id, mapOf("lat" to location.latitude, "lng" to location.longitude),
                )
            } catch (e: HttpException) {
                // The delivery is gone or finished — tear the share down.
                if (e.code() == 404 || e.code() == 409) stopSharing(applicationContext)
            } catch (_: Exception) {
                // Transient failure — the next fix retries.
            }
        }
    }

    /**
     * Requests a single fix from the picked provider. Swaps the notification
     * when no provider is available and back again once one returns.
     */
    private fun requestSingleFix() {
        // No fix this tick, but the loop goes on because tick reschedules after this returns.
        val lm = getSystemService(LocationManager::class.java) ?: return
        // A throw from the provider checks is treated like no provider, which pauses sharing.
        val provider = try {
            LocationGate.pickProvider(
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
            )
        } catch (_: Exception) {
            null
        }

        // The notification is reposted only when the state changes, not on every tick.
        val wasPaused = paused
        if (provider == null) {
            if (!wasPaused) {
                paused = true
                notifyUpdate(buildNotification(PAUSED_TEXT))
            }
            return
        }
        if (wasPaused) {
            paused = false
            notifyUpdate(buildNotification(SHARING_TEXT))
        }

        try {
            // A null result pushes nothing and leaves lastPushAt unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lm.getCurrentLocation(provider, null, mainExecutor) { loc: Location? ->
                    if (loc != null) onLocationChanged(loc)
                }
            } else {
                // getCurrentLocation is API 30+; older devices get one update on this listener.
                @Suppress("DEPRECATION")
                lm.requestSingleUpdate(provider, this, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            // Location permission was revoked while running, so sharing stops instead of retrying.
            stopSharing(this)
        } catch (_: Exception) {
            // Ignored; the next tick retries.
        }
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle("Sharing your location")
            .setContentText(text)
            .setOngoing(true)
            .build()

    // Pass the location service type explicitly on 29+.
    private fun goForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun notifyUpdate(notification: Notification) {
        // Posting under NOTIFICATION_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }

    // Unused LocationListener callbacks.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    companion object {
        private const val CHANNEL_ID = "location_sharing"
        private const val NOTIFICATION_ID = 6001
        /**
         * The tick period; pushes are at least half of it apart.
         */
        private const val INTERVAL_MS = 60_000L

        private const val SHARING_TEXT = "Your rider can see where you are until the delivery completes."
        private const val PAUSED_TEXT = "Device location is off — sharing paused until you turn it back on."

        /** Whether the service is currently running. */
        @Volatile
        var running: Boolean = false
            private set

        /** Start sharing for `jobId`. */
        fun startSharing(context: Context, jobId: Long) {
            // The channel must exist before the foreground notification is posted. onCreate
            // creates it as well.
            ensureChannel(context)
            val intent = Intent(context, LocationSharingService::class.java)
                .putExtra(EXTRA_JOB_ID, jobId)
            ContextCompat.startForegroundService(context, intent)
        }

        /** Stop sharing. */
        fun stopSharing(context: Context) {
            // onDestroy then clears the ticks and cancels pushes. This is also called from the IO
            // coroutine.
            context.stopService(Intent(context, LocationSharingService::class.java))
        }

        private fun createChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Location sharing",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "Shares your location with your rider" },
            )
        }

        fun ensureChannel(context: Context) {
            createChannel(context)
        }
    }
}

/**
 * Key shared by startSharing and onStartCommand. Values of 0 or less stop the service.
 */
const val EXTRA_JOB_ID = "job_id"
