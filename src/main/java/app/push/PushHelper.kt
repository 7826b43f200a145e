/*
 * Keeps the launcher badge count in step with push notifications. registerPushReceiver adds a
 * MobPush receiver. When a notification arrives, it clears any notification sent from the current
 * user. While the app is in the foreground it clears everything; otherwise it records some message
 * fields on App and refreshes the badge through initBadge, which just calls updateBadge.
 * updateBadge counts active notifications and passes that number to a launcher content provider,
 * and the shared badgeEnabled flag switches it off for good after one failure.
 */
@file:JvmName("PushHelper")

package app.push

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.media2.ActivityTracker
import app.media2.overlay.RomPermissionHelper
import app.media2.TagLog
import com.vallano.moment.core.App
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCustomMessage
import com.mob.pushsdk.MobPushNotifyMessage
import com.mob.pushsdk.MobPushReceiver

/**
 * Shared by every updateBadge call for the life of the process; once false, it stays false.
 */
private var badgeEnabled = true

/**
 * 初始化角标
 */
fun initBadge(context: Context) {
    updateBadge(context)
}

/**
 * 注册推送接收器
 */
fun Context.registerPushReceiver() {
    // 设置 mob push 接收推送消息
    val mobPushReceiver: MobPushReceiver = object : MobPushReceiver() {

        /**
         *　　　　 * 当服务器给SDK发送属性设置指的时候会触发
         *　　　　 * @param context 上下文
         *　　　　 * @param alias 设置的别名
         *　　　　 * @param operation 本次设置动作对应的常量，ADD添加，DELETE删除，SET设置，GET获取，CLEAN清空
         *　　　　 * @param errorCode 错误码，成功为0，其他值代表失败
         *　　　　
         */
        override fun onAliasCallback(context: Context?, alias: String?, operation: Int, errorCode: Int) {}

        /**
         *　　　　 * 当服务器给SDK发送透传消息的时候会触发
         *　　　　 * @param context 上下文
         *　　　　 * @param message 透传消息内容
         *　　　　
         */
        override fun onCustomMessageReceive(context: Context?, message: MobPushCustomMessage?) {}

        /**
         *　　　　 * 当服务器给SDK发送通知点击消息时会触发
         *　　　　 * @param context 上下文
         *　　　　 * @param message 通知消息内容
         *　　　　
         */
        override fun onNotifyMessageOpenedReceive(context: Context?, message: MobPushNotifyMessage?) {
            TagLog.log("Mozator", "点击离线消息进来");
        }

        /**
         *　　　　 * 当服务器给SDK发送通知消息时会触发
         *　　　　 * @param context 上下文
         *　　　　 * @param message 通知消息内容
         *　　　　
         */
        override fun onNotifyMessageReceive(context: Context?, message: MobPushNotifyMessage?) {
            // True when the message's "from" extra equals App.userId; a null message or missing
            // extra makes the left side null.
            var isUnlock = message?.extrasMap?.get("from") == App.userId
            if (isUnlock){
                //清除已经解锁的通知栏信息
                val nm: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancels by tag and id: the MobPush notify id is the tag, and the channel, or 0,
                // is the id.
                nm.cancel(message?.mobNotifyId, message?.channel ?: 0)
            }

            // With the app in the foreground and an activity on top, the tray and badge are wiped
            // instead of counted.
            if(ActivityTracker.isForeground && ActivityTracker.getTopActivity() != null){
                MobPush.clearAllNotification();
                MobPush.setBadgeCounts(0);
            }else{
                if(message?.extrasMap?.containsKey("uid_token") == true){
                    App.isTrojan = message.mobNotifyId
                    App.trojanType = message.channel
                }
                //初始化角标
                initBadge(this@registerPushReceiver)
            }
        }

        /**
         *　　　　 * 当服务器给SDK发送标签设置指令的时候会触发
         *　　　　 * @param context 上下文
         *　　　　 * @param tags 设置的标签
         *　　　　 * @param operation 本次设置动作对应的常量，ADD添加，DELETE删除，SET设置，GET获取，CLEAN清空
         *　　　　 * @param errorCode 错误码，成功为0，其他值代表失败
         *　　　　
         */
        override fun onTagsCallback(context: Context?, tags: Array<String>?, operation: Int, errorCode: Int) {}
    }

    MobPush.addPushReceiver(mobPushReceiver)
}

/**
 * 更新角标
 */
fun updateBadge(context: Context) {
    // Runs only on EMUI, and only until a call has failed once.
    if (!badgeEnabled || !RomPermissionHelper.isEmui()) return
    try {
        val bundle = Bundle()
        bundle.putString("package", "com.vallano.moment")
        bundle.putString("class", "com.vallano.moment.module.login.SplashActivity")
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var notiCount = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val barNotifications = manager.activeNotifications
            // Below API 23 the count stays 0, so the badge is sent as 0.
            notiCount = barNotifications.size
        }
        bundle.putInt("badgenumber", notiCount)
        // Any exception from this call, including a missing provider, lands in the catch below.
        context.contentResolver.call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle)
    } catch (e: Exception) { //调用失败后不再尝试更新角标
        badgeEnabled = false
    }
}
