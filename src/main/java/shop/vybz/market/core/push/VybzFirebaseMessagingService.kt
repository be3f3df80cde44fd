/*
 * Handles Firebase token refreshes and incoming data messages. A refreshed token is first saved
 * and then uploaded on a background coroutine. Each message is matched on its "type" data value,
 * which selects the title and body posted through OrderNotificationPoster.
 */
package shop.vybz.market.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VybzFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later token refreshes
     * still run. Dispatchers.IO suits the storage and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Saves the refreshed token locally, then uploads it. */
    override fun onNewToken(token: String) {
        // The save must come first, because upload(context) reads PushTokenStore before Firebase,
        // and this makes it send the new token.
        scope.launch {
            PushTokenStore.save(applicationContext, token)
            PushTokenUploader.upload(applicationContext)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing or unlisted type matches no branch, so nothing is posted. For
        // "cancellation_update", any decision other than "approved", including an absent one, gets
        // the declined text.
        when (message.data["type"]) {
            "order_received" -> OrderNotificationPoster.post(
                applicationContext,
                "Order received",
                "Payment confirmed — your order is with the store",
            )
            "out_for_delivery" -> OrderNotificationPoster.post(
                applicationContext,
                "On the way",
                "Your order is out for delivery",
            )
            "job_update" -> OrderNotificationPoster.post(
                applicationContext,
                "Delivery update",
                OrderNotificationPoster.jobText(message.data["status"]),
            )
            "cancellation_update" -> OrderNotificationPoster.post(
                applicationContext,
                "Cancellation update",
                if (message.data["decision"] == "approved") "Your cancellation request was approved"
                else "Your cancellation request was declined",
            )
        }
    }
}
