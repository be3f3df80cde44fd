package shop.vybz.market.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import shop.vybz.market.R

/** Posts order and delivery notifications on the "orders" channel. */
object OrderNotificationPoster {
    private const val CHANNEL_ID = "orders"

    fun post(context: Context, title: String, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Orders", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // A fresh id per post, so one update doesn't replace another.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    /** Text for a delivery job's status, in the words the orders screen uses. */
    fun jobText(status: String?): String = when (status) {
        "dispatched" -> "A rider is being assigned to your delivery"
        "accepted" -> "A rider is on the way to pick up your order"
        "picked_up" -> "The rider has your order — on the way"
        "delivered" -> "Your order was delivered"
        else -> "Your delivery is in progress"
    }
}
