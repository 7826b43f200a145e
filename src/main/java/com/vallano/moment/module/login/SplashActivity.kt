/*
 * Runs the launch gate. If the privacy preference is already set, it goes straight to the
 * chat-room status request; otherwise a privacy dialog either initialises the third-party SDKs or
 * ends the task. fetchChatRoomStatus caches the server flags in preferences and ChatRoomState, and
 * both its success and error paths end in dispatchLaunchIntent, so a network failure never stalls
 * the splash. dispatchLaunchIntent then forwards push payloads and shared-file paths to
 * MainActivity and finishes this activity.
 */
package com.vallano.moment.module.login

import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import app.dialog.PrivacyDialog
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import app.push.ChatRoomState

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.ChatRoomStatusData
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.MainActivity
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushUtils
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import org.jetbrains.anko.startActivity

import java.net.HttpURLConnection
import app.push.registerPushReceiver

class SplashActivity : BaseEmptyActivity() {
    /**
     * Holds the push payload parsed from the launching intent, which is passed to MainActivity as
     * an extra.
     */
    private var pushData: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initViews() {
        if (PrefsUtil.getBoolean(this, "privacy_status", false)) {
            fetchChatRoomStatus(0)
        } else {
            // Agreeing runs initSdks, which itself ends with the status request; disagreeing
            // removes the whole task.
            PrivacyDialog(this).setOnClickListener {
                when (it.id) {
                    R.id.tvAgree -> {
                        initSdks()
                    }

                    R.id.tvDisagree -> {
                        finishAndRemoveTask()
                    }
                }
            }.show()
        }
    }

    fun fetchChatRoomStatus(retry: Int) {
        val platform = ""
        HttpHelper.getInActivity(
            this,
            "chatroom_status?platform=$platform",
            ChatRoomStatusData::class.java,
            object : ResponseCallback {
                override fun onError(o: Any?) {
                    dispatchLaunchIntent()
                }

                override fun onSuccess(o: Any?) {
                    val baseData = o as ChatRoomStatusData
                    if (baseData.code == HttpURLConnection.HTTP_OK) {
                        // Any failure while caching or reading the data is swallowed, so launch
                        // still continues below.
                        try {
                            PreferenceHelper.putObject(applicationContext, "app_cache_status", baseData.data)
                            // The display flag follows the status flag when that is true and
                            // otherwise depends on channels: status 0 makes both true, status 1
                            // with channels 0 makes display true, and status 1 with channels 2
                            // makes both false.
                            ChatRoomState.setStatusFlag(baseData.data.status == 0)
                            ChatRoomState.setDisplayFlag(
                                if (ChatRoomState.isStatusFlag()) ChatRoomState.isStatusFlag() else baseData.data.channels == 0
                            )
                        } catch (e: Exception) {
                        }
                    }
                    dispatchLaunchIntent()
                }
            }
        )
    }

    override fun initData() {}

    override fun initListeners() {}
    fun initSdks() {
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(applicationContext, TbsInitCallback())
        QbSdk.setTbsListener(TbsDownloadListener())
        MediaHelper.initImageLoader(applicationContext)
        MediaHelper.initDisplayOptions()
        // A cached user restores App.userId and the auto-lock time, which stays 0 unless
        // certEnable for that uid is true.
        val cacheUser: BaseUserBean? =
            PreferenceHelper.getObject(applicationContext, "userCache", ExtUserBean::class.java) as ExtUserBean?
        if (cacheUser != null) {
            App.userId = cacheUser.uid
            App.autoLockTime = if (PrefsUtil.getBoolean(applicationContext, "certEnable" + App.userId, false))
                PrefsUtil.getLong(applicationContext, "autoLockTime" + App.userId, 0L)
            else
                0L
        }
        MobSDK.submitPolicyGrantResult(true, null)
        MobPush.setShowBadge(true)
        // The registration id arrives through a callback and is bound in bindPushAlias.
        MobPush.getRegistrationId { bindPushAlias(it) }
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        // The database helper is created only when a cached user supplied an id.
        if (App.userId != null) DbDao.getInstance(applicationContext)
        applicationContext.registerPushReceiver()
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        fetchChatRoomStatus(0)
    }

    private fun dispatchLaunchIntent() {
        try {
            pushData = MobPushUtils.parseMainPluginPushIntent(intent).toString()
        } catch (e: Exception) {
        }

        // When this activity is not the task root and was started as a launcher MAIN intent, a
        // task already exists, so it finishes instead of stacking another MainActivity, and it
        // forwards the push payload only when one was parsed.
        if (!this.isTaskRoot && intent != null) {
            val mainAction = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == mainAction) {
                if (!TextUtils.isEmpty(pushData)) {
                    startActivity<MainActivity>("pushData" to pushData)
                }
                finish()
                return
            }
        }

        var sharePath: String? = null
        val action = intent.action
        val type = intent.type
        try {
            if (intent.extras != null) {
                pushData = MobPushUtils.parseMainPluginPushIntent(intent).toString()
            }
        } catch (_: Exception) {
        }
        // The EXTRA_STREAM Uri is turned into a file path only for an ACTION_SEND that has a MIME
        // type; a missing or unresolvable Uri leaves sharePath null.
        if (Intent.ACTION_SEND == action && type != null) {
            try {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                sharePath = MediaHelper.getPathFromUri(uri as Uri, this)
            } catch (_: Exception) {
            }
        }
        startActivity<MainActivity>("sharePath" to sharePath, "pushData" to pushData, "type" to type)
        finish()
    }

    companion object {
        /**
         * Stores the id and, when a user id is known, sets the push alias to the registration id
         * and the user id joined by an underscore.
         */
        private fun bindPushAlias(regId: String) {
            App.setRegistrationId(regId)
            if (!TextUtils.isEmpty(App.userId)) {
                MobPush.setAlias("${App.getRegistrationId()}_${App.userId}")
            }
        }
    }
}
