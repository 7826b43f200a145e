/*
 * Builds a platform Notification on any API level. On API 26 and up it first registers a silent
 * channel with the caller's id, name and importance. It then creates a builder, lets the caller's
 * lambda configure it, and builds the result. runIfApi23 and runIfApi26 run a block only at or
 * above those API levels.
 */
package com.vallano.moment.extension

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * @param channelId 渠道id
 * @param notificationBuilder 初始化回调
 */
@SuppressLint("NewApi")
inline fun Context.createNotification(channelId: String, importance: Int, name: String, notificationBuilder: (Notification.Builder.() -> Unit)): Notification {

    runIfApi26 {
        // Passing a null sound makes notifications posted to this channel silent.
        val notificationChannel = NotificationChannel(channelId, name, importance).apply { setSound(null, null) }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(notificationChannel)
    }

    // Below API 26 the channel-less constructor is used, so channelId has no effect there.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)

    // The caller's lambda runs after the channel is registered, and before build.
    builder.notificationBuilder()

    return builder.build()

}

fun runIfApi23(action: () -> Unit) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) action()

}

fun runIfApi26(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) action()
}
