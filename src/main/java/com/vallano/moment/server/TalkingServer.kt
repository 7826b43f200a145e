/*
 * Promotes the service to the foreground with an ongoing, low-importance notification when it is
 * created, but only inside the runIfApi26 block; otherwise onCreate only runs the superclass code.
 */
package com.vallano.moment.server

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.vallano.moment.R
import com.vallano.moment.extension.createNotification
import com.vallano.moment.extension.runIfApi26

class TalkingServer : Service() {
    /**
     * Returning null means clients cannot bind, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runIfApi26 {
            val channelId = "com.vallano.moment.talkingVoice"
            val name = "语音通话中"
            val notification: Notification =
                createNotification(channelId, NotificationManager.IMPORTANCE_LOW, "语音通话中") {
                    setContentTitle(name)
                    setContentText(name)
                    setSmallIcon(R.mipmap.ic_launcher)
                    setOngoing(true)
                }
            // The fixed id 0x0FFFFFF identifies this notification, so any later update or cancel
            // of it must use the same value.
            startForeground(0x0FFFFFF, notification)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopSelf()
    }
}
