/*
 * Sets up process-wide state when the application starts. It restores the chat-room flags and any
 * cached server hosts from preferences, then prepares the HTTP client, activity tracking and the
 * notification channel. Third-party SDKs start only when the privacy preference is already true.
 * initThirdPartySdks restores the cached user id and lock time, and in the main process it opens
 * the database, the push receiver and crash reporting. The companion object holds shared static
 * state that other screens read and write, such as the context, user id, push registration id,
 * token and call session key.
 */
package com.vallano.moment.core

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils

import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.ChatRoomStatusData
import com.vallano.moment.entity.HostMainData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.chat.VoiceCallActivity
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import app.push.ChatRoomState
import app.net.UrlConfig
import app.net.HttpHelper
import app.media2.ActivityTracker
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.media2.TagLog
import com.alibaba.fastjson.JSON
import app.push.registerPushReceiver


class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // 聊天室状态管理初始化
        val context: Context = applicationContext
        // ChatRoomState.init runs first, before its status and display flags are set from the
        // cache below.
        ChatRoomState.init(context)
        // 定义MPush的KEY为push_name
        PrefsUtil.putString(applicationContext, "push_name", "mpush")
        PrefsUtil.putInt(applicationContext, "push_version", 1)
        // appContext is set here, so App.getContext() returns null to any code that runs before
        // onCreate reaches this point.
        appContext = applicationContext
        val bean: ChatRoomStatusData.ChatRoomStatusBean? =
            PreferenceHelper.getObject(applicationContext, "app_cache_status", ChatRoomStatusData.ChatRoomStatusBean::class.java)
        if (bean != null) {
            // A cached status of 0 turns the status flag on. The display flag is then true when
            // the status flag is on; otherwise it is true only when channels is 0. For example,
            // status 1 with channels 2 gives status false and display false.
            ChatRoomState.setStatusFlag(if (bean.status == 0) true else false)
            // 判断聊天室是否开启
            ChatRoomState.setDisplayFlag(if (ChatRoomState.isStatusFlag()) ChatRoomState.isStatusFlag() else if (bean.channels != 0) false
            else true)
        }

        // A missing, empty or unparsable host_cached value leaves UrlConfig unchanged, because
        // parse errors are swallowed by the catch below.
        try {
            val objStr = PrefsUtil.getString(applicationContext, "host_cached", null)
            if (objStr != null && !TextUtils.isEmpty(objStr)) {
                // 从本地存储中获取之前缓存的服务器域名
                val hostBean: HostMainData = JSON.parseObject(objStr, HostMainData::class.java)
                // Both URLs must be non-empty. They are replaced together, and only when the
                // cached API base differs from the current one, so a changed WebSocket URL with an
                // unchanged API base is not applied.
                if (!TextUtils.isEmpty(hostBean.android_ws) && !TextUtils.isEmpty(hostBean.android_api)) {
                    if (hostBean.android_api != UrlConfig.apiBaseUrl) {
                        UrlConfig.apiBaseUrl = hostBean.android_api
                        UrlConfig.wsUrl = hostBean.android_ws
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        // ensureClient is called only after UrlConfig may have been replaced from the cache above.
        HttpHelper.ensureClient()
        // ActivityTracker receives lifecycle callbacks for every activity created from here on.
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance())
        createNotificationChannels()
        // When privacy_status is false, nothing in onCreate starts the SDKs, and onCreate does not
        // run again in this process.
        if (PrefsUtil.getBoolean(this, "privacy_status", false)) {
            initThirdPartySdks()
        }
    }

    /**
     * Creates one channel group and one high-importance channel with lights and vibration on API
     * 26 and above. Below that it does nothing.
     */
    fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            /** 渠道组ID,渠道组名称自定义  */
            val group: NotificationChannelGroup = NotificationChannelGroup("MyGroupId", "新消息通知")
            manager.createNotificationChannelGroup(group)
            /**
             * 重要等级，高等级
             * IMPORTANCE_HIGH 悬浮通知
             * IMPORTANCE_DEFAULT 响铃
             * IMPORTANCE_LOW 静默通知
             * IMPORTANCE_MIN 不会在通知栏展示
             */
            val channel: NotificationChannel = NotificationChannel("high_system", "新消息通知", NotificationManager.IMPORTANCE_HIGH)
            // The channel joins the group through the same id string passed to
            // NotificationChannelGroup, so the two ids must match.
            channel.group = "MyGroupId"
            /**
             * 启用设备通知指示灯
             */
            channel.enableLights(true)
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Starts the SDKs held back until consent, in this order: X5 configuration and init, the image
     * loader, the cached user and lock time, main-process setup, push registration and analytics.
     */
    fun initThirdPartySdks() {
        /** X5 */
        // 在调用TBS初始化、创建WebView之前进行如下配置
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(applicationContext, X5InitCallback())
        QbSdk.setTbsListener(TbsStateListener())
        /** X5 */
        MediaHelper.initImageLoader(applicationContext)
        MediaHelper.initDisplayOptions()
        val userBean: ExtUserBean? = PreferenceHelper.getObject(
            applicationContext,
            "userCache", ExtUserBean::class.java
        )
        // With no cached user, userId and autoLockTime are left unchanged.
        if (userBean != null) {
            App.userId = userBean.uid
            // The lock time is read from a per-user key only when that user's certEnable flag is
            // on, and is 0 otherwise. For example, uid 42 reads certEnable42 and then
            // autoLockTime42.
            autoLockTime = if (PrefsUtil.getBoolean(
                    applicationContext,
                    "certEnable${App.userId}", false
                )
            ) PrefsUtil.getLong(
                applicationContext,
                "autoLockTime${App.userId}", 0L
            ) else 0L
        }
        val am: ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null runningAppProcesses is treated as an empty list. The loop stops at the entry for
        // this pid.
        for (processInfo in am.runningAppProcesses ?: emptyList()) {
            if (processInfo.pid == Process.myPid()) {
                // 获取到当前的进程名
                if (packageName == processInfo.processName) {
                    // The database is opened only when a cached user id was restored above.
                    if (App.userId != null) {
                        DbDao.getInstance(applicationContext)
                    }
                    applicationContext.registerPushReceiver()
                    CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
                    break
                }
            }
        }
        MobSDK.submitPolicyGrantResult(true, null)
        MobPush.setShowBadge(true)
        // The callback stores the id. When a user id is known, it also sets the alias to the id
        // and the user id joined by an underscore; for example, abc and 42 give abc_42.
        MobPush.getRegistrationId { s ->
            TagLog.log("Mozator", "reId:  $s")
            registrationId = s
            if (!TextUtils.isEmpty(App.userId)) {
                MobPush.setAlias("${registrationId}_${App.userId}")
            }
        }

        // umeng
        UMConfigure.init(this, 1, "")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    /**
     * Static state shared by every caller in the process. App.onCreate and initThirdPartySdks fill
     * appContext, userId, autoLockTime and registrationId.
     */
    companion object {
        private var enabledFlag: Boolean = false

        /**
         * registrationId stays null until the MobPush callback or setRegistrationId sets it.
         */
        private var registrationId: String? = null
        var channelName: String? = null
        var clientName: String? = null
        var launchCount = 0

        /** 当前设备上锁定的时间   */
        @JvmField
        var autoLockTime = 0L

        /**
         * The field holds applicationContext, which lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
        private var accessToken: String? = null
        @JvmField
        var userId: String? = null
        private var pushAlias: String? = null

        /** "<callType>-<id>" of the call this device placed or was offered; empty when none. */
        @JvmField
        var sessionKey: String? = null

        /** Notify id and channel of the last call-invite push received in the background. */
        var isTrojan: String? = null
        var trojanType: Int = 0

        /**
         * The result depends only on VoiceCallActivity.agoraServer being non-null.
         */
        fun isInVoiceCall(): Boolean {
            return VoiceCallActivity.agoraServer != null
        }

        fun getContext(): Context ? {
            return appContext
        }

        fun getRegistrationId(): String? {
            return registrationId
        }

        fun getAccessToken(): String? {
            return accessToken
        }

        fun isEnabledFlag(): Boolean {
            return enabledFlag
        }

        fun setEnabledFlag(enabledFlag: Boolean) {
            this.enabledFlag = enabledFlag
        }

        fun setRegistrationId(registrationId: String?) {
            this.registrationId = registrationId
        }

        fun setPushAlias(pushAlias: String?) {
            this.pushAlias = pushAlias
        }

        fun setAccessToken(accessToken: String?) {
            this.accessToken = accessToken
        }
    }
}
