/*
 * Shows the user's friend list in a RecyclerView, with a header row holding the friend-apply
 * badge, and keeps it in step with the server, the local database and EventBus events.
 * requestFriends fetches the list, and showFriends clears the rows and calls syncFriends.
 * syncFriends starts a worker thread that runs syncFriendList, which posts the list into mData on
 * the main thread and then writes friends and chat online flags to DbDao. The flags loading and
 * syncing keep type-0 requests and syncs to one at a time; a server list that arrives during a
 * sync waits in pendingShow, and loadLocalFriends shows the stored list when the server fails.
 * setUserVisible, onResume and onStop start and stop refreshTimer, and initListener relies on
 * headView and adapterF being set by initData.
 */
package com.vallano.moment.module.contact

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.firstMatch
import app.download.AvatarUrlHelper
import app.event.ApplyCountEvent
import app.event.FriendEvent
import app.event.LoginEvent
import app.event.OperatorEvent
import app.event.UserOfflineEvent
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.media2.RepeatTimer
import app.media2.TimeUtils
import app.media2.TopSmoothScroller
import app.net.HttpHelper
import app.net.ResponseCallback
import app.push.BaseFragment
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.RecentChatListTable
import com.vallano.moment.entity.FriendArraysData
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.chat.P2PActivity
import com.vallano.moment.module.chat.newFriends.NewFriendsActivity
import com.vallano.moment.widget.GuideHomeFriends1
import com.vallano.moment.widget.SideBar
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.util.concurrent.atomic.AtomicBoolean

class ContactListFrag : BaseFragment() {

    /**
     * True while the page is shown, as set by setUserVisible; syncFriendList and onResume start
     * refreshTimer only while it holds.
     */
    private var visible = false
    /**
     * The friends guide built in initView; it waits here until the first setUserVisible(1)
     * attaches it, and stays null if the guide flag was already stored.
     */
    private var guide: View? = null

    // Refreshes the list periodically so the "last online" texts stay current
    private val refreshTimer: RepeatTimer = object : RepeatTimer(60000) {
        // Redrawing every row makes each offline row recompute its elapsed text from the current
        // clock; the check is needed because the timer exists before initData assigns the adapter.
        override fun handleMessage(msg: Message) {
            if (::adapterF.isInitialized) {
                adapterF.notifyDataSetChanged()
            }
        }
    }

    /**
     * Passed to the adapter as its data, so changing it and then notifying redraws the rows;
     * adapter position n+1 shows mData[n] because the header takes position 0.
     */
    private val mData by lazy { ArrayList<BaseUserBean>() }
    private lateinit var headView: View
    /**
     * Main-thread handler used only for the delayed smooth scroll in onUpEvent.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var adapterF: ViewHolderAdapter<BaseUserBean>
    /**
     * Set while a type-0 server request is in flight, so a second type-0 call returns at once;
     * type-1 requests ignore it.
     */
    private val loading = AtomicBoolean(false)
    /**
     * True from syncFriends until the worker in syncFriendList finishes; meanwhile syncFriends
     * ignores new lists, showFriends defers and loadLocalFriends skips.
     */
    private val syncing = AtomicBoolean(false)
    // A server list that came while a sync was running; shown, on the main thread, when it ends.
    private var pendingShow: (() -> Unit)? = null


    override fun getLayoutId(): Int {
        return R.layout.frag_contact_list
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: FriendEvent) {
        // "friendApply" rereads this user's stored apply count for both the header badge and
        // MainActivity's badge at index 1; add/remove use the guarded type-0 reload, while "init"
        // uses type 1, which skips the loading guard and the chat status sync.
        if (event.type == "friendApply") {
            updateApplyBadge(
                PrefsUtil.getInt(
                    activity,
                    "applyFriendCount" + App.userId, 0
                )
            )
            (activity as MainActivity).setApplyBadge(1, PrefsUtil.getInt(activity, "applyFriendCount" + App.userId, 0))
        } else if (event.type == "addFriend" || "removeFriend" == event.type) {
            requestFriends(0)
        } else if (event.type == "init") {
            requestFriends(1)
        } else if (event.type == "clearApplyCount") {
            // A failure to update the activity's badge is swallowed, so the header badge is still
            // hidden below.
            try {
                (activity as MainActivity).setApplyBadge(
                    1,
                    PrefsUtil.getInt(
                        activity,
                        "applyFriendCount" + App.userId, 0
                    )
                )
            } catch (ignored: Exception) {
            }
            updateApplyBadge(0)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // Unregistered in onDestroy, so events are delivered for the fragment's whole lifetime.
        EventBus.getDefault().register(this)
        // MainActivity adds this page hidden (logged-in start) or shown (its tab), and hides or shows it afterwards.
        setUserVisible(if (isHidden) 0 else 1)
        // Runs before adapterF is assigned; loadLocalFriends checks for that before notifying, and
        // the worker's posted block fills the rows later.
        loadLocalFriends()
        val inflater = LayoutInflater.from(activity)
        // Inflated with rvList only for layout params and not attached; the adapter adds it as the
        // header, which shifts every row by one position.
        headView = inflater.inflate(
            R.layout.head_contact_view,
            view?.findViewById<ViewGroup>(R.id.rvList),
            false
        )
        updateApplyBadge(
            PrefsUtil.getInt(
                activity,
                "applyFriendCount" + App.userId, 0
            )
        )
        adapterF =
            object : ViewHolderAdapter<BaseUserBean>(
                activity,
                R.layout.row_contact,
                mData,
                headView
            ) {
                override fun convert(helper: SparseViewHolder, item: BaseUserBean) {
                    try {
                        // Avatar loading errors, such as requireContext on a detached fragment,
                        // are swallowed so the row still binds.
                        Glide.with(requireContext()).asBitmap()
                            .load(AvatarUrlHelper.buildUrl(item.avatar))
                            .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar))
                            .into(helper.findImage(R.id.avatar))
                    } catch (e: java.lang.Exception) {
                    }
                    try {
                        // A non-empty remark takes the place of the nickname, the same rule used
                        // for the chat screen title below.
                        helper.findText(R.id.name).text =
                            if (TextUtils.isEmpty(item.remark)) item.nickname else item.remark
                    } catch (e: java.lang.Exception) {
                    }
                    // Offline rows show elapsed seconds since logout: the clock at 1,700,000,600 s
                    // with logout_timestamp 1,700,000,000 passes 600 to formatElapsed.
                    helper.findText(R.id.tvLineStatus).text =
                        if (item.state == "online") "在线" else TimeUtils.formatElapsed(System.currentTimeMillis() / 1000 - item.logout_timestamp)
                    helper.findView(R.id.viewOnline).visibility =
                        if (item.state == "online") View.VISIBLE else View.GONE
                    helper.findView(R.id.tvChat).setOnClickListener {
                        requireActivity().startActivity<P2PActivity>(
                            "uid" to item.uid,
                            "name" to if (TextUtils.isEmpty(item.remark)) item.nickname else item.remark
                        )
                    }
                }
            }
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapterF
        // Type-0 load; its result goes through showFriends with chat status syncing on.
        requestFriends(0)
        val applyCount =
            PrefsUtil.getInt(activity, "applyFriendCount" + App.userId, 0)
        if (applyCount > 0) {
            updateApplyBadge(applyCount)
        }
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.ivAddFriend).setOnClickListener {
            requireActivity().startActivity<SearchFriendActivity>("type" to 0)
        }
        // Opening the apply list zeroes this user's stored count and stored apply arrays first, so
        // MainActivity rereads 0 for its badge.
        headView.findViewById<RelativeLayout>(R.id.llApply).setOnClickListener {
            PrefsUtil.putInt(activity, "applyFriendCount" + App.userId, 0)
            updateApplyBadge(0)
            PrefsUtil.putString(
                context,
                "apply_friend_arrays" + App.userId,
                null
            )
            (activity as MainActivity).setApplyBadge(1, PrefsUtil.getInt(activity, "applyFriendCount" + App.userId, 0))
            requireActivity().startActivity<NewNotifyActivity>()
        }
        headView.findViewById<FrameLayout>(R.id.bachAdd).setOnClickListener {
            requireActivity().startActivity<GroupManagerActivity>()
        }
        requireView().findViewById<ImageView>(R.id.ivNewFriend).setOnClickListener {
            requireActivity().startActivity<NewFriendsActivity>()
        }
        requireView().findViewById<SideBar>(R.id.sideBar)
            .setTextView(requireView().findViewById(R.id.dialog))
        requireView().findViewById<SideBar>(R.id.sideBar)
            .setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
                // Jumps at once to the first friend whose letter equals s; if that friend is
                // mData[3], the list scrolls to adapter position 4, past the header.
                override fun onTouchingLetterChanged(s: String) {
                    try {
                        if (mData.isNotEmpty()) {
                            val auto = mData.firstMatch { it.letter == s }
                            if (auto != null) {
                                val i = mData.indexOf(auto) + 1
                                requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager
                                    ?.scrollToPosition(i)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                // On release, waits 100 ms and then smooth-scrolls to the same position with
                // TopSmoothScroller; any error, such as the view being gone, is swallowed.
                override fun onUpEvent(s: String) {
                    handler.postDelayed({
                        try {
                            if (mData.isNotEmpty()) {
                                val auto = mData.firstMatch { it.letter == s }
                                if (auto != null) {
                                    val i = mData.indexOf(auto) + 1
                                    val topSmoothScroller =
                                        TopSmoothScroller(
                                            requireContext()
                                        )
                                    topSmoothScroller.targetPosition = i
                                    view!!.findViewById<RecyclerView>(R.id.rvList).layoutManager
                                        ?.startSmoothScroll(topSmoothScroller)
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    }, 100)
                }
            })
        adapterF.setOnItemClickListener { _, i ->
            requireActivity().startActivity<UserDetailsActivity>("uid" to mData[i].uid)
        }
        requireView().findViewById<RelativeLayout>(R.id.query_btn).setOnClickListener {
            requireActivity().startActivity<SearchFriendActivity>("type" to 0)
        }
    }

    override fun initView() {
        // Makes the status bar spacer as tall as the system status bar.
        val layoutParams = requireView().findViewById<View>(R.id.statusBar).layoutParams
        layoutParams.height = MediaHelper.getStatusBarHeight(activity!!)
        requireView().findViewById<View>(R.id.statusBar).layoutParams = layoutParams
        // A fixed background colour is set only on API levels below 23.
        if (Build.VERSION.SDK_INT < 23) {
            requireView().findViewById<View>(R.id.statusBar).setBackgroundColor(Color.parseColor("#F5F8FF"))
        }
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(activity)
        // The guide flag is stored per user, so each account sees the guide once.
        if (!PrefsUtil.getBoolean(
                activity,
                "guideFriends1" + App.userId, false
            )
        ) {
            // Hidden until the guide is closed; showSideBar reveals both.
            requireView().findViewById<SideBar>(R.id.sideBar).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivNewFriend).visibility = View.GONE
            // The friends guide, once per user, when the page is first shown: closing it records
            // the flag and reveals them.
            val root = requireActivity().window.decorView as ViewGroup
            val friendsGuide = GuideHomeFriends1(requireActivity())
            guide = friendsGuide
            friendsGuide.setOnClickListener {
                root.removeView(friendsGuide)
                PrefsUtil.putBoolean(activity, "guideFriends1" + App.userId, true)
                showSideBar()
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden maps to 0 and shown to 1, the states setUserVisible expects.
        setUserVisible(if (hidden) 0 else 1)
    }

    // Runs on a worker thread: fills the list, then stores remarks and online states in the database
    private fun syncFriendList(
        list: List<BaseUserBean>?,
        frag: ContactListFrag,
        syncChatStatus: Boolean,
        updateRemarks: Boolean
    ) {
        // mData is replaced here, on the main thread, so a list still queued by an earlier sync
        // is not joined with this one; callers also clear it first, as showFriends does.
        frag.requireActivity().runOnUiThread {
            // A null list leaves mData as it is, but loading is still hidden and the rows are
            // redrawn.
            if (list != null) {
                frag.mData.clear()
                frag.mData.addAll(list)
            }
            frag.view?.findViewById<TransLayout>(R.id.transLayout)?.hideLoading()
            frag.adapterF.notifyDataSetChanged()
            // Starts the timer only with rows to show, while it is stopped and while the page is
            // visible.
            if (frag.mData.isNotEmpty() && !frag.refreshTimer.isRunning && frag.visible) {
                frag.refreshTimer.start()
            }
        }
        try {
            if (list != null) {
                for (friendBean in list) {
                    if (frag.activity == null) {
                        return
                    }
                    // Only showFriends passes true, so lists read by loadLocalFriends are never
                    // written back to the database.
                    if (updateRemarks) {
                        if (!frag.activity!!.isDestroyed) {
                            val dbImp: DbDao =
                                DbDao.getInstance(frag.activity!!.applicationContext)
                            // Kept for loadLocalFriends, the list shown when the server can't be reached.
                            dbImp.insertFriends(friendBean)
                            // Copies this friend's remark to the user records stored under the
                            // same uid.
                            dbImp.updateAllUser(friendBean.uid, friendBean.remark)
                        }
                    }
                }
            }
            // Only type-0 server loads ask for this. A recent chat with listId "friend42" matches
            // the friend with uid 42, and it is written and announced with OperatorEvent 14 only
            // when its stored isOnline (1 or 0) disagrees with the friend's state.
            if (syncChatStatus) {
                val dbDao: DbDao =
                    DbDao.getInstance(frag.activity!!.applicationContext)
                val friendRecentChats: List<RecentChatListTable>? = dbDao.getFriendRecentChats()
                if (friendRecentChats != null) {
                    for (recentChatTable in friendRecentChats) {
                        if (recentChatTable.bean == null) {
                            continue
                        }
                        val friendBean1: BaseUserBean? =
                            list?.firstOrNull { "friend" + it.uid == recentChatTable.listId }
                        if (friendBean1 == null) {
                            continue
                        }
                        if ((recentChatTable.bean.isOnline
                                    == 1) != (friendBean1.state == "online")
                        ) {
                            recentChatTable.bean.isOnline = if (friendBean1.state == "online") 1 else 0
                            // The application context is used when present, falling back to the
                            // activity.
                            DbDao.getInstance(App.appContext ?: frag.activity!!)
                                .updateRecentChatTable(recentChatTable)
                            EventBus.getDefault().post(
                                OperatorEvent(
                                    14,
                                    friendBean1.uid,
                                    friendBean1.state
                                )
                            )
                        }
                    }
                }
            }
        } catch (ignored: java.lang.Exception) {
        }
        // Cleared even after a swallowed error; the deferred list then runs on the main thread,
        // and pendingShow is cleared first so that call may defer again.
        frag.syncing.set(false)
        frag.activity?.runOnUiThread { frag.pendingShow?.let { frag.pendingShow = null; it() } }
    }

    fun loadLocalFriends() {
        try {
            // Falls back to the database list; syncFriends runs with its defaults, so there is no
            // database write and no chat status sync.
            val friendBeans: List<BaseUserBean>? =
                DbDao.getInstance(activity!!).getFriendBeans()
            // Replaces what is shown, as showFriends does; a sync still running would drop this
            // list, so the shown one is kept then.
            if (friendBeans != null && !syncing.get()) {
                mData.clear()
                if (::adapterF.isInitialized) adapterF.notifyDataSetChanged()
                syncFriends(list = friendBeans)
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    fun setUserVisible(visibleState: Int) {
        // 1 means visible and any other value hidden; rows are redrawn on becoming visible so the
        // elapsed texts are current.
        if (visibleState == 1 && ::adapterF.isInitialized && mData.isNotEmpty()) {
            adapterF.notifyDataSetChanged()
        }
        visible = visibleState == 1
        // The guide is attached once, full-screen (-1 is MATCH_PARENT on both axes), then dropped.
        if (visible) guide?.let {
            (requireActivity().window.decorView as ViewGroup).addView(it, FrameLayout.LayoutParams(-1, -1))
            guide = null
        }
        try {
            // The timer runs only while visible with rows; otherwise it is stopped if running.
            if (visible && ::adapterF.isInitialized && mData.isNotEmpty()) {
                refreshTimer.start()
            } else if (refreshTimer.isRunning) {
                refreshTimer.stop()
            }
        } catch (e: java.lang.Exception) {
        }
    }

    @Synchronized
    fun syncFriends(updateRemarks: Boolean = false, list: List<BaseUserBean>?, syncChatStatus: Boolean = false) {
        try {
            // Check and set happen inside this synchronized method, so two callers cannot both
            // start a worker; when one is already running, the new list is dropped without notice.
            if (!syncing.get()) {
                syncing.set(true)
                Thread {
                    syncFriendList(
                        list,
                        this,
                        syncChatStatus,
                        updateRemarks
                    )
                }.start()
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    @SuppressLint("SetTextI18n")
    fun showFriends(list: List<BaseUserBean>?, syncChatStatus: Boolean = false) {
        // A deferred list replaces any earlier one in pendingShow, so only the latest server list
        // is shown after the sync.
        if (list != null) {
            // syncFriends would drop this list while a sync runs, so it waits for that sync.
            if (syncing.get()) {
                pendingShow = { showFriends(list, syncChatStatus) }
                return
            }
            // Cleared at once; syncFriendList puts the new list in its place.
            mData.clear()
            adapterF.notifyDataSetChanged()
            syncFriends(true, list, syncChatStatus)
            try {
                requireView().findViewById<TextView>(R.id.tvFriendCount).text =
                    "您总共拥有" + list.size + "位好友"
            } catch (ignored: java.lang.Exception) {
            }
        } else {
            // A null list also clears the stored friends, so a later loadLocalFriends finds none.
            requireView().findViewById<TransLayout>(R.id.transLayout).hideLoading()
            DbDao.getInstance(activity!!)
                .clearFriends()
            requireView().findViewById<TextView>(R.id.tvFriendCount).text = ""
            mData.clear()
            adapterF.notifyDataSetChanged()
        }
    }

    fun updateApplyBadge(count: Int) {
        // Counts over 99 show "99+", so 150 shows "99+" and 5 shows "5"; zero or below hides the
        // badge.
        if (count > 0) {
            headView.findViewById<TextView>(R.id.red_point).visibility = View.VISIBLE
            headView.findViewById<TextView>(R.id.red_point).text =
                if (count > 99) "99+" else count.toString()
        } else {
            headView.findViewById<TextView>(R.id.red_point).visibility = View.GONE
        }
    }

    fun showSideBar() {
        requireView().findViewById<SideBar>(R.id.sideBar).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivNewFriend).visibility = View.VISIBLE
    }

    fun requestFriends(type: Int) {
        // Type 0 is guarded by loading and falls back to local friends on error; type 1 has no
        // guard, ignores errors and skips the chat status sync. Other values do nothing.
        if (type == 0) {
            if (loading.get()) {
                return
            }
            loading.set(true)

            HttpHelper.getInActivity(activity, "get_friend_list",
                FriendArraysData::class.java,
                object : ResponseCallback {
                    override fun onError(any: Any?) {
                        loading.set(false)
                        loadLocalFriends()
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(any: Any?) {
                        val friendArraysData = any as FriendArraysData
                        // Cleared before the data check, so a response without data still allows
                        // the next request.
                        loading.set(false)
                        if (friendArraysData.data != null) {
                            showFriends(friendArraysData.data.list, true)
                        }
                    }
                }
            )


        } else if (type == 1) {

            HttpHelper.getInActivity(activity, "get_friend_list",
                FriendArraysData::class.java,
                object : ResponseCallback {
                    override fun onError(any: Any?) {
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(any: Any?) {
                        val friendArraysData = any as FriendArraysData
                        if (friendArraysData.data != null) {
                            showFriends(friendArraysData.data.list)
                        }
                    }
                }
            )

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    fun onLoginEvent(loginEvent: LoginEvent) {
        // Logging out empties only the shown rows; stored friends stay in the database.
        if (loginEvent.isLoggedIn) {
            requestFriends(0)
        } else {
            mData.clear()
            adapterF.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the foreground redraws the elapsed texts and restarts the timer that
        // onStop halted.
        if (visible && mData.isNotEmpty()) {
            adapterF.notifyDataSetChanged()
            if (!refreshTimer.isRunning) {
                refreshTimer.start()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (refreshTimer.isRunning) {
            refreshTimer.stop()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun operatorEvent(event: OperatorEvent) {
        // Only operator types 1 and 2 reload the list; syncFriendList posts type 14, which falls
        // outside them.
        if (event.type == 1 || event.type == 2) {
            requestFriends(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateApplyCount(event: ApplyCountEvent) {
        try {
            // headView is lateinit, so the badge is updated only after initData has inflated it.
            if (::headView.isInitialized) {
                updateApplyBadge(
                    PrefsUtil.getInt(
                        activity,
                        "applyFriendCount" + App.userId, 0
                    )
                )
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userOffline(userOfflineEvent: UserOfflineEvent) {
        val friendBean: BaseUserBean? =
            mData.firstMatch { userOfflineEvent.uid == it.uid }
        if (friendBean != null) {
            // Status 1 marks the friend online; any other value marks them offline with the logout
            // time set to now in seconds, so the row's elapsed text starts from zero.
            friendBean.state = if (userOfflineEvent.status == 1) "online" else "offline"
            if (userOfflineEvent.status != 1) {
                friendBean.logout_timestamp = (System.currentTimeMillis() / 1000).toInt()
            }
            // +1 because the header view takes the first adapter position
            adapterF.notifyItemChanged(mData.indexOf(friendBean) + 1)
        }
    }

}
