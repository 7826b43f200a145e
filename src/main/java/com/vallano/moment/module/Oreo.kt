/*
 * Builds a NotificationCompat-based Notification. On API 26 and up it first registers a silent
 * channel with the given id and importance. The caller then configures the compat builder through
 * the lambda, and the notification is built. runIfApi26 gates the channel step to API 26 and up.
 */
package com.vallano.moment.module

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * @param channelId 渠道id
 * @param notificationBuilder 初始化回调
 */
inline fun Context.createNotification(channelId: String, importance: NotificationImportance, notificationBuilder: (NotificationCompat.Builder.() -> Unit)): Notification {

    runIfApi26 {
        // The channel name is always the fixed string shown here. The NotificationImportance
        // values map one-to-one onto HIGH, DEFAULT and LOW platform importance. Re-registering an
        // existing channel id does not change the importance it was first created with.
        val channel = NotificationChannel(channelId, "007", when (importance) {

            NotificationImportance.HIGH -> NotificationManager.IMPORTANCE_HIGH
            NotificationImportance.NORMAL -> NotificationManager.IMPORTANCE_DEFAULT
            NotificationImportance.LOW -> NotificationManager.IMPORTANCE_LOW

        }).apply { setSound(null, null) }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    // Both branches pass the channel id. NotificationCompat ignores the id below API 26.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationCompat.Builder(this, channelId) else NotificationCompat.Builder(this, channelId)

    builder.notificationBuilder()

    return builder.build()

}

fun runIfApi26(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) action()
}
