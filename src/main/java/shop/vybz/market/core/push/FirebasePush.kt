package shop.vybz.market.core.push

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Firebase Cloud Messaging access that degrades to "unavailable" when Firebase isn't initialised. */
object FirebasePush {
    /** True once the default FirebaseApp exists (its start-up reads the google_* resources). */
    fun isAvailable(): Boolean = try {
        FirebaseApp.getInstance()
        true
    } catch (_: IllegalStateException) {
        false
    }

    /** The device's current FCM token, or null when Firebase can't give one. */
    suspend fun currentToken(): String? = try {
        FirebaseMessaging.getInstance().token.await()
    } catch (_: Exception) {
        null
    }
}
