/*
 * Lets JavaScript post a local notification. A high-priority big-text notification is built, set
 * to reopen MainActivity when tapped, and posted under a random id.
 */
package com.pelmevan.splusrewards.rn_module

import android.content.Intent
import android.app.PendingIntent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.MainActivity
import com.pelmevan.splusrewards.R
import kotlin.random.Random

class NotiModule(private val ctx: ReactApplicationContext): ReactContextBaseJavaModule(ctx) {
    override fun getName(): String {
        return "NotiModule"
    }


    @ReactMethod
    fun showBigTextNoti(title: String, msg: String, bigText: String) {
        val intent = Intent(ctx, MainActivity::class.java)

        // Each call uses request code 0 and an equal intent, so the system returns the same
        // PendingIntent. FLAG_IMMUTABLE stops receivers from altering it.
        val pendingIntent = PendingIntent.getActivity(
            ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later the "Default" channel must exist or nothing is shown. msg is the
        // collapsed text, and bigText replaces it when expanded.
        val builder = NotificationCompat
            .Builder(ctx, "Default")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(msg)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    ctx.resources,
                    R.drawable.ic_stat_ic_notification
                )
            )
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val notificationManager = NotificationManagerCompat.from(ctx)
        // A random id makes each call a separate notification, though a clash with a shown id
        // replaces that one.
        notificationManager.notify(
            Random.nextInt(),
            builder
        )
    }
}
