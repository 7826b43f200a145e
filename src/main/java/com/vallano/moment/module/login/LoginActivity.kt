/*
 * Runs the login screen and the permission prompts around it. Entering the screen clears the
 * previous session, refreshes the server addresses from a backup config and prefills the last
 * account. A successful login stores the new session in preferences, the database, the push alias
 * and the chat role, restarts the socket, posts a LoginEvent and opens the main screen. onResume,
 * onPause and onRequestPermissionsResult run a prompt flow for phone-state and storage
 * permissions, using "permissionDenied…" flags in preferences to choose between a request dialog
 * and a settings dialog. Once both permissions are granted, saveDeviceUuid keeps a device UUID in
 * preferences and an external file in step, and the login request sends that UUID on newer Android
 * versions.
 */
package com.vallano.moment.module.login

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.ConfigData
import com.vallano.moment.entity.HostMainData
import com.vallano.moment.entity.SingleData
import com.vallano.moment.entity.user.UserInfoData
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.other.WebActivity
import com.vallano.moment.server.SocketThread
import com.vallano.moment.widget.TransLayout
import com.mob.pushsdk.MobPush

import app.event.LoginEvent
import app.push.BaseDialog
import app.push.ChatRoomState
import app.dialog.PermissionSetDialog
import app.dialog.PermissionLoginDialog
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.net.UrlConfig
import app.net.HttpHelper
import app.media2.MediaHelper
import app.media2.TimedLogger
import app.media2.DeviceIdUtil
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import common.json.util.JsonUtil
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import okhttp3.FormBody

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.UUID

/**
 * Login screen. initViews runs first and registers the static instance, initData resets the
 * session state, and initListeners wires the buttons to loadData.
 */
class LoginActivity : BaseEmptyActivity(){


    companion object {
        @JvmField
        var instance: LoginActivity? = null
    }
    /**
     * Logs the creation time and publishes this activity through the companion instance.
     */
    override fun initViews() {
        TimedLogger.logInfo("LoginActivity onCreate", System.currentTimeMillis())
        instance = this@LoginActivity
    }
    override fun getLayoutId(): Int = R.layout.activity_login


    /**
     * Kept as a field so onPause, the next onResume and the permission-result callback can dismiss
     * the request dialog that is currently showing.
     */
    private var permissionTipDialog: PermissionLoginDialog? = null

    /**
     * The settings-style dialog is shown once the missing permissions are flagged as permanently
     * denied; it is stored here so onResume and onPause can dismiss it.
     */
    private var permissionDialog: PermissionSetDialog? = null
    override fun initData() {
        // Entering the login screen wipes the previous session: cache, offline time, lock time,
        // push alias and tags, token and user id, and the account's database is closed, so the next
        // login opens its own file; the real-time channel reconnects as a guest's.
        PrefsUtil.putString(App.getContext(), "recent_cached", "")
        PrefsUtil.putLong(this@LoginActivity, "offline_time", 0)
        App.autoLockTime = 0

        MobPush.deleteAlias()
        MobPush.cleanTags()
        PrefsUtil.putString(this@LoginActivity, "token", "")
        PrefsUtil.putString(this@LoginActivity, "remove_register_cached", "")
        App.userId = null
        DbDao.close()
        SocketThread.getInstance().restart()
        // The account saved after the last successful login is trimmed when stored, so the cursor
        // is placed after its last character.
        val account = PrefsUtil.getString(this@LoginActivity, "cacheAccount", null)
        if (account != null) {
            findViewById<EditText>(R.id.etAccount).setText(account)
            findViewById<EditText>(R.id.etAccount)
                .setSelection((findViewById<EditText>(R.id.etAccount).text.toString().trim().length))
        }
        DbDao.getInstance()

        // Fetches the backup host config, which can switch the API and socket addresses before the
        // user submits a login.
        loadData(2)

    }
    /**
     * Sign-up and forgot-password open their own screens; the other listeners handle login,
     * password visibility and the two legal pages.
     */
    override fun initListeners() {
        findViewById<RelativeLayout>(R.id.id_login_sign_layout)
            .setOnClickListener { startActivity<SignActivity>() }
        findViewById<TextView>(R.id.id_login_forget_password)
            .setOnClickListener { startActivity<ResetPwdActivity>() }
        findViewById<RelativeLayout>(R.id.id_login_login_btn)
            .setOnClickListener {
                // Validates the account first, then the password; loadData(0) runs only when
                // MediaHelper.isEditTextInvalid reports neither field as invalid.
                if (!MediaHelper.isEditTextInvalid(findViewById(R.id.etAccount), 1)) {
                    if (!MediaHelper.isEditTextInvalid(findViewById(R.id.etPwd), 1)) {
                        loadData(0)
                    }
                }
            }
        // The icon's selected state records whether the password is shown: unselected means it is
        // hidden now, so the click reveals the plain text, and selected hides it again.
        findViewById<ImageView>(R.id.id_login_show_pwd)
            .setOnClickListener { v ->
                if (!v.isSelected) {
                    findViewById<EditText>(R.id.etPwd)
                        .transformationMethod = HideReturnsTransformationMethod
                        .getInstance()
                } else {
                    findViewById<EditText>(R.id.etPwd)
                        .transformationMethod = PasswordTransformationMethod
                        .getInstance()
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text; any failure here is ignored.
                try {
                    findViewById<EditText>(R.id.etPwd)
                        .setSelection((findViewById<EditText>(R.id.etPwd).text.toString().length))
                } catch (e: Exception) {
                }

                // The state is flipped only after the transformation, because the branch above
                // reads the old state.
                v.isSelected = !v.isSelected
            }
        // Opens the user agreement in WebActivity, passing the page title and URL as extras.
        findViewById<TextView>(R.id.id_sign_protocol)
            .setOnClickListener {
                startActivity<WebActivity>(
                    "title" to "用户协议",
                    "url" to "https://web.example/pages/common/protocol")
            }
        // Same as above, for the privacy policy page.
        findViewById<TextView>(R.id.id_sign_privacy)
            .setOnClickListener {
                startActivity<WebActivity>(
                    "title" to "隐私政策",
                    "url" to "https://web.example/pages/common/privacy")
            }
    }

    /**
     * Dispatches on type: 0 sends the login form, 1 reads the push provider, 2 loads the backup
     * host config and 3 reads server config. Every branch is asynchronous and works through
     * ResponseCallback, and any other value does nothing.
     */
    fun loadData(type: Int) {
        when (type) {
            //登录信息
            0 -> {

                // The loading overlay is cleared again in both onError and onSuccess.
                findViewById<TransLayout>(R.id.id_login_loading_layout).showLoading()


                // Username and password are trimmed before sending, so " bob " is sent as "bob".
                val parameter = FormBody.Builder()
                    .add("username", findViewById<EditText>(R.id.etAccount).text.toString().trim())
                    .add("password", findViewById<EditText>(R.id.etPwd).text.toString().trim())
                    .add("reg_id", App.getRegistrationId().toString())
                var uid = ""

                // Above Android 9 (API 28), the device id is the UUID that saveDeviceUuid caches
                // under "cacheUid". Until both permissions are granted that cache may be empty,
                // and then device_id is sent as "".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    uid = PrefsUtil.getString(this@LoginActivity, "cacheUid", "")
                } else {
                    val deviceId = DeviceIdUtil.getDeviceId(this@LoginActivity)
                    if (null != deviceId) uid = deviceId
                }

                // device_info joins brand, model and release with slashes.
                parameter.add("device_id", uid)
                    .add(
                        "device_info",
                        """${Build.BRAND}/${Build.MODEL}/${Build.VERSION.RELEASE}"""
                    )


                HttpHelper.postInActivity(
                    this@LoginActivity,
                    "login",
                    parameter.build(),
                    UserInfoData::class.java,
                    object : ResponseCallback {
                        // Shows the server or network message and removes the loading overlay,
                        // leaving the form ready to submit again.
                        override fun onError(`object`: Any?) {
                            showToast(ResponseUtils.getMessage(`object`))
                            findViewById<TransLayout>(R.id.id_login_loading_layout).showContent()
                        }

                        override fun onSuccess(`object`: Any?) {
                            findViewById<TransLayout>(R.id.id_login_loading_layout).showContent()
                            val responseBean = `object` as UserInfoData
                            // Any code other than 200 only shows the server message; the session
                            // is left as initData cleared it.
                            if (responseBean.code == 200) {
                                DbDao.getInstance()
                                // The push alias joins the registration id and the user id with an
                                // underscore, for example "abc" and "42" give "abc_42".
                                MobPush.setAlias(App.getRegistrationId() + "_" + responseBean.data.uid)
                                try {
                                    // Role 2 with a non-zero is_assistant is stored as role 5;
                                    // every other role is stored as it is, for example role 2 with
                                    // is_assistant 0 stays 2. Any exception here is ignored, so it
                                    // cannot stop the login.
                                    ChatRoomState.setRole(
                                        if (responseBean.data.role == 2 &&
                                            responseBean.data.is_assistant != 0
                                        ) 5 else responseBean.data.role
                                    )
                                } catch (_: Exception) {

                                }
                                PrefsUtil.putString(this@LoginActivity, "cache_offline_cache", "")
                                PrefsUtil.putString(
                                    this@LoginActivity,
                                    "cacheAccount",
                                    findViewById<EditText>(R.id.etAccount).text.toString().trim()
                                )
                                // App.userId must be set before the next line, because the
                                // auto-lock key is built from it: user "42" reads
                                // "autoLockTime42", with 0 as the default.
                                App.userId = responseBean.data.uid
                                App.autoLockTime =
                                    PrefsUtil.getLong(applicationContext, "autoLockTime" + App.userId, 0)
                                PrefsUtil.putString(this@LoginActivity, "userId", responseBean.data.uid)
                                PrefsUtil.putString(
                                    this@LoginActivity,
                                    "token",
                                    responseBean.data.token
                                )
                                // The whole user object is cached under "userCache", and it is
                                // also saved to the database below.
                                PreferenceHelper.putObject(
                                    this@LoginActivity,
                                    "userCache", responseBean.data
                                )
                                DbDao.getInstance(this@LoginActivity).saveUserInfo(responseBean.data)
                                // Flags the recent list for a sync, then reconnects the socket,
                                // which initData had restarted as a guest, so it now uses the new
                                // session.
                                PrefsUtil.putBoolean(this@LoginActivity, "syncRecent", true)
                                //重新连接WS
                                SocketThread.getInstance().restart()

                                // The event is posted before this screen finishes, so listeners
                                // that are still alive learn of the login before the main screen
                                // comes up.
                                EventBus.getDefault().post(LoginEvent(true))
                                // The lock screen's logout closed the home screen; it comes back here.
                                if (MainActivity.getInstance() == null) startActivity<MainActivity>()
                                finish()

                            } else {
                                showToast(responseBean.msg)
                            }
                        }
                    })
            }
            //获取推送配置
            1 -> HttpHelper.getInActivity(
                this@LoginActivity, "push_type",
                SingleData::class.java, object : ResponseCallback {
                    // Errors are ignored, and a failed request leaves the stored push settings
                    // unchanged.
                    override fun onError(`object`: Any?) {}
                    override fun onSuccess(`object`: Any?) {
                        val data = `object` as SingleData
                        if (data.code == 200) {
                            // Only "jpush" or "mpush" are accepted and stored as push_version 0 or
                            // 1; an empty or other value leaves the previous setting in place.
                            if (!TextUtils.isEmpty(data.data.push_type) && (data.data.push_type == "jpush" || data.data.push_type == "mpush")) {
                                PrefsUtil.putString(applicationContext, "push_name", data.data.push_type)
                                PrefsUtil.putInt(
                                    applicationContext,
                                    "push_version",
                                    if (data.data.push_type == "jpush") 0 else 1
                                )
                            }
                        }
                    }
                })
            //获取备用配置
            2 -> HttpHelper.getRaw(
                UrlConfig.backupConfigUrl + "?" + System.currentTimeMillis(), String::class.java,
                object : ResponseCallback {
                    // On failure the current addresses stay in use.
                    override fun onError(`object`: Any?) {}
                    override fun onSuccess(`object`: Any?) {
                        // The URL carries the current time as its query, so each request is unique
                        // and a cached copy is not reused.
                        val json = `object` as String
                        val data = JsonUtil.fromJson(json, HostMainData::class.java)
                        // Both addresses must be present. The socket address is replaced only when
                        // the API address differs, so a config with the same API address and a new
                        // socket address changes nothing.
                        if (!TextUtils.isEmpty(data.android_api) && !TextUtils.isEmpty(data.android_ws)) {
                            if (data.android_api != UrlConfig.apiBaseUrl) {
                                UrlConfig.apiBaseUrl = data.android_api
                                UrlConfig.wsUrl = data.android_ws
                            }
                        }
                        // The raw JSON is cached even when the checks above skip the address
                        // switch.
                        PrefsUtil.putString(applicationContext, "host_cached", json)
                    }
                })
            // Reads server config: the group member limit and the domain-replacement settings.
            3 -> HttpHelper.getInActivity(
                this@LoginActivity, "config",
                ConfigData::class.java, object : ResponseCallback {
                    override fun onError(`object`: Any?) {}
                    override fun onSuccess(`object`: Any?) {
                        if ((`object` as ConfigData).code == 200) {
                            PrefsUtil.putInt(
                                applicationContext,
                                "group_member_limit",
                                `object`.data.group_member_limit
                            )
                            ChatRoomState.setDomainReplace(`object`.data.isDomain_replace)
                            // A missing domain leaves the previously set value in ChatRoomState.
                            `object`.data.original_domain?.let { ChatRoomState.setOriginalDomain(it) }
                            `object`.data.new_domain?.let { ChatRoomState.setNewDomain(it) }
                        }
                    }
                })
        }
    }

    /**
     * 申请权限
     */
    override fun onResume() {
        // Rebuilds the permission prompt each time the screen resumes, because onPause dismisses
        // any dialog and a system permission prompt pauses the activity.
        super.onResume()
        val os = Build.VERSION.SDK_INT

        // Below API 23, permissions are granted at install, so no prompt is shown and no UUID is
        // saved here.
        if(os >= 23){
            var setDialog: BaseDialog? = null
            // hasPermission is true for a missing permission, so this branch means phone state and
            // storage are both missing.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                //扩展卡存储、手机信息权限均未授权
                if (PrefsUtil.getBoolean(this, "permissionDeniedPhone", false)  && PrefsUtil.getBoolean(this, "permissionDeniedStorage", false)) {
                    // Both permissions have been flagged as permanently denied, so only the
                    // settings dialog can help. setItemVisibility receives which of the two are
                    // still missing.
                    permissionDialog = PermissionSetDialog(this).setItemVisibility(
                        hasPermission(Manifest.permission.READ_PHONE_STATE),
                        hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                    setDialog = permissionDialog
                } else {
                    // At least one missing permission can still be requested. setOptions marks the
                    // ones not flagged as denied. A click requests phone state first (256), and
                    // the 256 result chains on to storage (257).
                    permissionTipDialog =  PermissionLoginDialog(this)
                        .setOptions(!PrefsUtil.getBoolean(this, "permissionDeniedPhone", false),
                            !PrefsUtil.getBoolean(this, "permissionDeniedStorage", false))
                        .setDialogClickListener { v->
                            if (!PrefsUtil.getBoolean(this@LoginActivity, "permissionDeniedPhone", false)) {
                                ActivityCompat.requestPermissions(
                                    this@LoginActivity,
                                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                                    256
                                )
                            } else {
                                // Phone state is flagged as denied, so the click asks only for
                                // storage.
                                ActivityCompat.requestPermissions(
                                    this@LoginActivity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    257
                                ) }

                        }
                    setDialog = permissionTipDialog

                }


            } else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) || hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                //扩展卡存储、手机信息权限授权任意一个失败
                if ((PrefsUtil.getBoolean(this, "permissionDeniedPhone", false) || !hasPermission(
                        Manifest.permission.READ_PHONE_STATE
                    )) && (PrefsUtil.getBoolean(this, "permissionDeniedStorage", false) || !hasPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ))
                ) {
                    // Exactly one permission is missing here, and it is flagged as denied, for
                    // example storage missing with "permissionDeniedStorage" set. The settings
                    // dialog then lists only storage.
                    permissionDialog = PermissionSetDialog(this).setItemVisibility(
                        hasPermission(Manifest.permission.READ_PHONE_STATE),
                        hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                    setDialog = permissionDialog
                } else {
                    // Exactly one permission is missing and it is still requestable. If phone
                    // state is granted but not flagged, the click still requests it; that result
                    // comes back granted, and the 256 handler then requests storage.
                    permissionTipDialog =  PermissionLoginDialog(this)
                        .setOptions(hasPermission(Manifest.permission.READ_PHONE_STATE), hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        .setDialogClickListener { v->
                            if (!PrefsUtil.getBoolean(this@LoginActivity, "permissionDeniedPhone", false)) {
                                ActivityCompat.requestPermissions(
                                    this@LoginActivity,
                                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                                    256
                                )
                            } else {
                                ActivityCompat.requestPermissions(
                                    this@LoginActivity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    257
                                ) }

                        }
                    setDialog = permissionTipDialog

                }
            } else {
                // Both permissions are granted, so any leftover dialog is closed.
                if (permissionDialog != null && permissionDialog!!.isShowing) permissionDialog!!.dismiss()
                if (permissionTipDialog != null && permissionTipDialog!!.isShowing) permissionTipDialog!!.dismiss()

                // From API 29 on, the device UUID is reconciled only after storage access is
                // granted, since saveDeviceUuid reads and writes external storage.
                if (os > 28) saveDeviceUuid()

                return
            }
            // Each branch that reaches this line has assigned setDialog, and the all-granted
            // branch returns first.
            setDialog!!.show()
        }


    }

    /**
     * Dismisses dialogs on pause, including while a system permission prompt is open, so onResume
     * can rebuild the right one from the current grants.
     */
    override fun onPause() {
        super.onPause()
        if (permissionTipDialog != null && permissionTipDialog!!.isShowing) permissionTipDialog!!.dismiss()
        if (permissionDialog != null && permissionDialog!!.isShowing) permissionDialog!!.dismiss()
    }

    /**
     * 保存设备的唯一标识
     */
    fun saveDeviceUuid() {
        // The UUID is reconciled between preferences ("cacheUid") and the first line of
        // gqjExt/.uuidFile.config on external storage.
        if (Build.VERSION.SDK_INT > 28) {
            val uid = PrefsUtil.getString(this, "cacheUid", "")
            var uuid: String? = null
            //读取保存的唯一标识文件
            try {
                // A missing or unreadable file leaves uuid null, which the checks below treat as
                // empty.
                val uidObj =
                    BufferedReader(FileReader(File(Environment.getExternalStorageDirectory(), "gqjExt/.uuidFile.config")))
                uuid = uidObj.use { it.readLine() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //标识目录不存在时创建
            val file = File(Environment.getExternalStorageDirectory().absolutePath, "gqjExt")
            if (!file.exists()) {
                file.mkdirs()
            }
            try {
                // If both copies are empty, a new random UUID is written to both. If only the file
                // has one, it is copied into preferences. If they differ, the preferences value
                // overwrites the file, including when the file is empty. Equal values are left as
                // they are.
                if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(uuid)) {
                    val uidValue = UUID.randomUUID().toString()
                    PrefsUtil.putString(this, "cacheUid", uidValue)
                    val stream = FileWriter(
                        Environment.getExternalStorageDirectory().absolutePath + "/gqjExt/.uuidFile.config"
                    )
                    stream.write(uidValue)
                    stream.close()
                } else if (!TextUtils.isEmpty(uuid) && TextUtils.isEmpty(uid)) {
                    PrefsUtil.putString(this, "cacheUid", uuid)
                } else if (uid != uuid) {
                    val stream = FileWriter(
                        Environment.getExternalStorageDirectory().absolutePath + "/gqjExt/.uuidFile.config"
                    )
                    stream.write(uid)
                    stream.close()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns true when the permission is NOT granted, so throughout this class a true result
     * means the permission is still missing.
     */
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
    }
    /**
     * Result handler for the requests above, where 256 is phone state and 257 is storage.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            256 -> {
                // When phone state is granted, the storage request follows if storage is still
                // missing and not flagged as denied; otherwise the flow is done and the request
                // dialog is closed.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !PrefsUtil.getBoolean(this, "permissionDeniedStorage", false)) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            257
                        )
                    } else {
                        if (permissionTipDialog == null) return
                        permissionTipDialog!!.dismiss()
                    }
                } else {
                    // Storage is still requested after phone state is refused, so one refusal does
                    // not skip the other permission.
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !PrefsUtil.getBoolean(this, "permissionDeniedStorage", false)) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            257
                        )
                    }
                    // No rationale after a refusal is taken as permanent denial and stored. The
                    // next onResume then shows the settings dialog for phone state.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        PrefsUtil.putBoolean(this, "permissionDeniedPhone", true)
                    }
                }
            }
            // A granted storage permission ends the flow, and a refusal without rationale flags
            // storage as permanently denied.
            257 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionTipDialog?.dismiss()
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PrefsUtil.putBoolean(this, "permissionDeniedStorage", true)
                    }
                }
            }
            else -> return
        }
    }
    /**
     * Clears the static reference, so the companion no longer refers to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            instance = null
        } catch (_: Exception) {
        }
    }

}
