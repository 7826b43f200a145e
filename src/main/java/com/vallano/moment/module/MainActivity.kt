package com.vallano.moment.module

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import app.dialog.DayHintNotifyDialog
import app.event.LoginEvent
import app.event.NetStateEvent
import app.login.LoginCheckKt
import app.media2.PrefsUtil
import app.media2.TimeUtil
import app.user.center.UserCenterFragment
import com.vallano.moment.R
import com.vallano.moment.broadcast.NetBroadCast
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.ForwardActivity
import com.vallano.moment.module.chat.RecentContactFrag
import com.vallano.moment.module.contact.ContactListFrag
import com.vallano.moment.module.live.LiveFrag
import com.vallano.moment.module.other.OpenClickActivity
import com.vallano.moment.module.video.VideoFragment
import com.vallano.moment.server.SocketThread
import com.vallano.moment.widget.GuideHome1
import com.vallano.moment.widget.GuideHomeChat
import com.vallano.moment.widget.GuideHomeLive
import com.vallano.moment.widget.actionTabar.ActionBarView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen: one fragment per bottom tab (indexes: chats 0, contacts 1, live 2, video 3, me 4,
 * as LiveFrag and VideoFragment read them). The live tab
 * opens first, as ActionBarView selects it. Chats, contacts and me need a login.
 * Extras: `sharePath` and `type` (a file shared into the app), `pushData` (a push payload).
 */
class MainActivity : BaseAct(), ActionBarView.OnTabClickListener {

    private lateinit var actionBar: ActionBarView
    private val fragments = arrayOfNulls<Fragment>(5)
    private var current: Fragment? = null
    private val netReceiver = NetBroadCast()
    private var shared: Intent? = null

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        ref = this
        actionBar = findViewById(R.id.actionBar)
        actionBar.setOnTabClickListener(this)
        showTab(TAB_LIVE)
    }

    override fun initData() {
        EventBus.getDefault().register(this)
        @Suppress("DEPRECATION")
        registerReceiver(netReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        if (LoginCheckKt.checkLogin(this, false)) {
            setApplyBadge(1, PrefsUtil.getInt(this, "applyFriendCount" + App.userId, 0))
            showNotifyHint()
            addLoggedInTabs()
            // Chat clean-up: history over 30 days, and the auto-clean chats (the code names no
            // period for these: one day).
            Thread {
                DbDao.getInstance(this).clearOldChatHistory()
                DbDao.getInstance(this).clearChatByDuration(24 * 60 * 60L)
            }.start()
        }
        handleExtras(intent)
        showGuides()
        // The real-time channel opens at start, for a guest with the public channels only.
        SocketThread.getInstance().onAppForeground(false)
    }

    override fun initListeners() {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleExtras(intent)
    }

    /** A push payload goes through OpenClickActivity; a shared file is offered for forwarding (after a login). */
    private fun handleExtras(intent: Intent) {
        var pushData = intent.getStringExtra("pushData")
        if (pushData != null && pushData.startsWith("[")) {
            pushData = JSONArray(pushData).optString(0, "")
        }
        if (!TextUtils.isEmpty(pushData) && pushData != "{}") {
            startActivity(Intent(this, OpenClickActivity::class.java)
                .putExtra("JMessageExtra", JSONObject().put("n_extras", pushData).toString()))
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("sharePath"))) {
            shared = intent
            if (LoginCheckKt.checkLogin(this, true)) forwardShared()
        }
    }

    private fun forwardShared() {
        shared?.let { intent ->
            shared = null
            val type = intent.getStringExtra("type") ?: ""
            val msg = MsgBean()
            msg.content = intent.getStringExtra("sharePath")
            msg.content_type = when {
                type.startsWith("image/") -> "img"
                type.startsWith("video/") -> "video"
                else -> "file"
            }
            startActivity(Intent(this, ForwardActivity::class.java).putExtra("data", msg as android.os.Parcelable))
        }
    }

    /** First run only: the guide overlays one after another, each closed by its own button. */
    private fun showGuides() {
        if (PrefsUtil.getBoolean(this, "homeGuideShown", false)) return
        PrefsUtil.putBoolean(this, "homeGuideShown", true)
        val root = window.decorView as FrameLayout
        val guides = listOf(GuideHome1(this), GuideHomeChat(this), GuideHomeLive(this))
        fun show(index: Int) {
            if (index >= guides.size) return
            val guide = guides[index]
            guide.setOnClickListener {
                root.removeView(guide)
                show(index + 1)
            }
            root.addView(guide, FrameLayout.LayoutParams(-1, -1))
        }
        show(0)
    }

    /** Once a day, while notifications are off: the hint to turn them on, unless the user opted out. */
    private fun showNotifyHint() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() ||
            PrefsUtil.getBoolean(this, "ignoreNotification" + App.userId, false) ||
            PrefsUtil.getLong(this, "isRequestNotification" + App.userId, 0L) == TimeUtil.toDayStamp(System.currentTimeMillis())) return
        DayHintNotifyDialog(this).setConfirmListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }.show()
    }

    override fun canSelectTab(view: View): Boolean {
        val index = tabIndex(view)
        if (index != TAB_LIVE && index != TAB_VIDEO && !LoginCheckKt.checkLogin(this, true)) {
            return false
        }
        showTab(index)
        return true
    }

    /** Follows the tab's own click, which already ran canSelectTab (and opened the login screen). */
    override fun onTabSelected(view: View) {
        val index = tabIndex(view)
        if (index == TAB_LIVE || index == TAB_VIDEO || LoginCheckKt.checkLogin(this, false)) showTab(index)
    }

    private fun tabIndex(view: View): Int = when (view.id) {
        R.id.tab_01 -> TAB_CHAT
        R.id.tab_02 -> TAB_CONTACT
        R.id.tab_04 -> TAB_ME
        R.id.tab_05 -> TAB_VIDEO
        else -> TAB_LIVE
    }

    /** A recreated screen takes back the tab that its fragment manager restored under "tab<index>". */
    private fun fragment(index: Int): Fragment = fragments[index] ?: (supportFragmentManager.findFragmentByTag("tab$index") ?: when (index) {
        TAB_CHAT -> RecentContactFrag()
        TAB_CONTACT -> ContactListFrag()
        TAB_ME -> UserCenterFragment()
        TAB_VIDEO -> VideoFragment()
        else -> LiveFrag()
    }).also { fragments[index] = it }

    /** Chats and contacts run hidden for a logged-in user (sync, badges, friends), as in a pager holding every tab. */
    private fun addLoggedInTabs() {
        val transaction = supportFragmentManager.beginTransaction()
        listOf(TAB_CHAT, TAB_CONTACT).filterNot { fragment(it).isAdded }
            .forEach { transaction.add(R.id.flContent, fragment(it), "tab$it").hide(fragment(it)) }
        transaction.commitNowAllowingStateLoss()
    }

    private fun showTab(index: Int) {
        val fragment = fragment(index)
        if (fragment === current) return
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it !== fragment && it.id == R.id.flContent }.forEach { transaction.hide(it) }
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.flContent, fragment, "tab$index")
        transaction.commitNowAllowingStateLoss()
        current = fragment
        (fragments[TAB_LIVE] as? LiveFrag)?.setVisibleState(index)
        (fragments[TAB_VIDEO] as? VideoFragment)?.updateVisibility(index)
    }

    /** The number on a tab: 0 = unread chats, 1 = friend requests. */
    fun setApplyBadge(index: Int, count: Int) {
        runOnUiThread { actionBar.setTabButtonFlag(count, index) }
    }

    fun currentFragment(): Fragment? = current

    /** A login starts the logged-in tabs and a kept share; a logout (HttpHelper.logout) returns to the live tab and the login screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        if (event.isLoggedIn) {
            addLoggedInTabs()
            forwardShared()
            return
        }
        setApplyBadge(0, 0)
        setApplyBadge(1, 0)
        actionBar.setCurrentSelect(TAB_LIVE)
        showTab(TAB_LIVE)
        LoginCheckKt.checkLogin(this, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetStateEvent(event: NetStateEvent) {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        if (manager.activeNetworkInfo?.isConnected != true) {
            showToast(getString(R.string.string_net_error), 0)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        try {
            unregisterReceiver(netReceiver)
        } catch (e: Exception) {
        }
        if (ref === this) ref = null
        super.onDestroy()
    }

    companion object {
        const val TAB_CHAT = 0
        const val TAB_CONTACT = 1
        const val TAB_LIVE = 2
        const val TAB_VIDEO = 3
        const val TAB_ME = 4

        private var ref: MainActivity? = null

        @get:JvmName("instanceRef")
        val instance: MainActivity?
            get() = ref

        @JvmStatic
        fun getInstance(): MainActivity? = ref
    }
}
