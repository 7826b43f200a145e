/*
 * Shows the conversation around one message picked from chat search results: the `MsgBean` passed
 * in the intent anchors a page read from the local database, and pulling the list loads 20 more at
 * a time from the last loaded id. One anonymous adapter builds each row (time label, sender name,
 * admin badge, avatar side and a content view chosen by message type), and it keeps every holder
 * it binds so audio and status refreshes can reach visible rows. Group details, fetched after
 * binding is set up, fill `managerUids` and `adminInfo` and then rebind all rows. A multi-select
 * mode shares `isMultiSelect`, `selectedCount` and each message's `isChecked` between row clicks,
 * the bottom menu and the forward and delete actions.
 */
package com.vallano.moment.module.chat.saerchResult

import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseSensorActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.AdminBean
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.ForwardActivity
import com.vallano.moment.module.chat.search.chatName
import com.vallano.moment.module.contact.UserDetailsActivity
import com.vallano.moment.module.other.MediaShowPicActivity
import com.vallano.moment.msgType.MsgAudio
import com.vallano.moment.msgType.MsgFile
import com.vallano.moment.msgType.MsgGroupNotice
import com.vallano.moment.msgType.MsgNotify
import com.vallano.moment.msgType.MsgPhoto
import com.vallano.moment.msgType.MsgText
import com.vallano.moment.msgType.MsgVideo

import app.dialog.EmptySearchDialog
import app.dialog.ExitLoginDialog
import app.event.OperatorEvent
import app.listener.ChatActionListener
import app.shared.common.listener.PlaybackListener
import app.chat.deleteGroupMessage
import app.chat.getAudioCachePath
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.AudioPlayer
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.media2.time.TimeFormatter
import app.media2.TimeUtils
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UrlChecker
import app.download.AvatarUrlHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorListenerAdapter
import com.nineoldandroids.animation.ObjectAnimator
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import rx.android.schedulers.AndroidSchedulers
import java.io.File

class SearchChatListActivity : BaseSensorActivity(), ChatActionListener {

    /**
     * Read from the "key" intent extra and used with `!!` for database paging, so it must be
     * present; a value containing "group" switches on group rendering and the group detail
     * request.
     */
    private var chatId: String? = null
    /**
     * Taken from the anchor message's `to` field; it names the group for the detail request, the
     * revoke call, remote deletion and the event posted when the bottom message is removed.
     */
    private var targetId: String? = null
    private var adminInfo: AdminBean? = null
    /**
     * Filled only by `loadGroupInfo`: position 0 holds the group owner and any later entries are
     * supervisors, and row binding relies on that order to pick the badge.
     */
    private var managerUids: ArrayList<String>? = null
    private var isMultiSelect = false
    /**
     * Checked against the 20-item selection cap, and it drives the counter text and the button
     * alpha that the forward and delete handlers treat as their enabled state.
     */
    private var selectedCount = 0
    /**
     * True only when the current user appears in `managerUids`; `onGroupDelete` then also removes
     * the message on the server.
     */
    private var canDeleteRemote = false
    protected lateinit var adapter: ViewHolderAdapter<MsgBean>
    /**
     * Paging cursor: the id of the last message in the list, passed as `startId` to the next page
     * query.
     */
    private var lastMsgId: Long? = null

    private val messages: ArrayList<MsgBean>  by lazy { ArrayList() }

    private val audioPlayer: AudioPlayer by lazy { AudioPlayer(this) }

    override fun initListeners() {
        // A pull on the swipe layout loads the next page of messages rather than refreshing the
        // current ones.
        findViewById<SwipeRefreshLayout>(R.id.chatup_list_layout).setOnRefreshListener(this::onRefresh)//加载更多
        findViewById<RelativeLayout>(R.id.normal_layout).setOnClickListener(this::onBackClick)//返回

        // 音频播放监听
        audioPlayer.setListener(object : PlaybackListener {
            override fun onPrepared() {
                val msg = audioPlayer.getCurrentMsg()
                msg?.isPlay = true
                adapter.setEmptyState(false)
            }
            override fun onCompletion() {
                val msg = audioPlayer.getCurrentMsg()
                msg?.isPlay = false
                // Auto-play: from the finished message's position, `index-- > 0` tests the old
                // value, so the loop visits index, index-1, down to 0. Example: finishing at 5
                // checks 5, 4, 3, 2, 1, 0 and stops at the first incoming voice message not yet
                // marked played.
                var index = messages.indexOf(audioPlayer.getCurrentMsg())
                if (index >= 0) {
                    do {
                        if (messages[index].content_type == "voice" &&
                            !messages[index].isVoicePlay &&
                            messages[index].orientation == 0
                        ) {
                            // 记忆已播放的未读语音音频
                            messages[index].isVoicePlay = true
                            val mDao = DbDao.getInstance(applicationContext)
                            mDao.updateMsg(messages[index])
                            // 播放下一条音频：
                            audioPlayer.setCurrentMsg(messages[index])
                            // Prefer the downloaded local file; when it is missing, a URL in
                            // `content` is turned into its audio cache path, and otherwise
                            // `content` is used as a path as it is.
                            var url: String? = messages[index].localAudioPath
                            if (url.isNullOrEmpty() || !File(url).exists()) {
                                url = if (UrlChecker.isUrl(messages[index].content)) {
                                    getAudioCachePath(messages[index].content)
                                } else messages[index].content
                            }
                            audioPlayer.play(url)
                            // The earpiece stream is used when the saved per-user ear-mode
                            // preference is on or the current ear state is anything other than 0
                            // or 1; otherwise audio plays through the music stream.
                            val previousState = PrefsUtil.getBoolean(this@SearchChatListActivity, "modelEar" + App.userId, false)
                            val state = getEarState()
                            val streamType = if (previousState || (state != 1 && state != 0)) {
                                AudioManager.STREAM_VOICE_CALL
                            } else AudioManager.STREAM_MUSIC
                            audioPlayer.setStreamType(streamType)
                            break
                        }
                    } while (index-- > 0)
                }
                adapter.setEmptyState(false)
            }
            override fun onStopped() {
                val msg = audioPlayer.getCurrentMsg()
                msg?.isPlay = false
                adapter.setEmptyState(false)
            }
            override fun onError(errorMsg: String) {
                // Exceptions are swallowed so an error callback arriving while the views are gone
                // cannot crash the screen.
                try {
                    val msg = audioPlayer.getCurrentMsg()
                    msg?.isPlay = false
                    adapter.setEmptyState(false)
                } catch (_: Exception) {}
            }
        })

        // Cancel, forward and delete belong to the multi-select bottom bar shown by
        // `onGroupSelect`.
        findViewById<TextView>(R.id.cancel).setOnClickListener(this::onCancelClick)//取消逐条转发或者删除
        findViewById<TextView>(R.id.forward).setOnClickListener(this::onForwardSelected)//转发
        findViewById<ImageView>(R.id.delmsg).setOnClickListener(this::onDeleteSelected)//删除
    }

    override fun initViews() {
        // With `reverseLayout` true, index 0 of `messages` is drawn at the bottom and higher
        // indexes appear further up, which is why paging appends to the end of the list.
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        //新聊天消息显示在界面的底部
        layoutManager.stackFromEnd = true
        //RecyclerView反顺序显示和滚动
        layoutManager.reverseLayout = true
        findViewById<RecyclerView>(R.id.chat_list_recycler_view).layoutManager = layoutManager
    }

    override fun getLayoutId(): Int = R.layout.activity_search_chat_result

    override fun initData() {

        chatId = intent.getStringExtra("key")
        // The anchor message is required; without it the `!!` throws before the screen is
        // populated.
        val msgBean = intent.getParcelableExtra<MsgBean>("data")!!
        targetId = msgBean.to
        findViewById<TextView>(R.id.group_title).text = msgBean.chatName()
        // Set to the anchor id first, so paging still has a cursor if the database returns null.
        lastMsgId = msgBean.id//记下最后加载的消息id

        val mDao = DbDao.getInstance(applicationContext)
        // The first page starts at the anchor message's id; its last element becomes the cursor
        // for the next page.
        val loaded = mDao.getMsgsFromId(chatId!!, msgBean.id)

        if (loaded != null) {
            this.messages.addAll(loaded)
            lastMsgId = loaded[loaded.size - 1].id
        }

        // 聊天记录列表适配器
        adapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_msg, messages) {

            // Every holder passed to `convert` is recorded once, so `onItemRemoved` and
            // `setEmptyState` can walk the currently bound rows without going through the
            // RecyclerView.
            private val holders: MutableList<SparseViewHolder> = ArrayList()

            // 根据屏幕宽高比例计算
            private val maxImageWidth: Int
                get() = (MediaHelper.getScreenWidth(this@SearchChatListActivity) * 0.515625).toInt()
            private val maxImageHeight: Int
                get() = (MediaHelper.getScreenHeight(this@SearchChatListActivity) * 0.2375).toInt()

            // Finds every recorded holder whose content view is bound to this exact message and
            // redraws only its status, leaving the rest of the row alone.
            override fun onItemRemoved(items: MsgBean) {
                for (holder in holders) {
                    val itemBody = holder.findView(R.id.message_item_content) as ViewGroup
                    val itemView = itemBody.getChildAt(0)
                    val b = when (itemView) {
                        is MsgPhoto -> itemView.msgBean == items
                        is MsgText -> itemView.msgBean == items
                        is MsgAudio -> itemView.msgBean == items
                        is MsgVideo -> itemView.msgBean == items
                        is MsgFile -> itemView.msgBean == items
                        else -> false
                    }
                    if (b)
                        bindStatus(holder, items)
                }
            }

            // Status 1 on anything but text shows the progress spinner; status 2 shows the alert
            // icon; otherwise image messages are preloaded at the capped size. Video rows also
            // reload their thumbnail, whatever the status.
            private fun bindStatus(holder: SparseViewHolder, item: MsgBean) {
                holder.findView(R.id.message_item_alert).visibility = View.GONE
                holder.findText(R.id.tvReadStatus).visibility = View.GONE
                if (item.msgStatus == 1 && item.content_type != "txt") {
                    holder.findView(R.id.message_item_progress).visibility = View.VISIBLE
                } else {
                    if (item.msgStatus == 2) {
                        holder.findView(R.id.message_item_alert).visibility = View.VISIBLE
                    } else if (item.content_type == "img") {
                        Glide.with(applicationContext).asBitmap().load(AvatarUrlHelper.buildUrl(item.content)).apply(RequestOptions().override(maxImageWidth, maxImageHeight)).preload()
                    }
                    holder.findView(R.id.message_item_progress).visibility = View.GONE
                }

                if (item.content_type == "video") {
                    val itemBody = holder.findView(R.id.message_item_content) as ViewGroup
                    val itemView = itemBody.getChildAt(0)
                    if (itemView is MsgVideo)
                        itemView.reloadThumbnail()
                }
            }

            // 刷新语音消息的播放状态
            override fun setEmptyState(isEmpty: Boolean) {
                for (holder in holders) {
                    try {
                        val itemBody = holder.findView(R.id.message_item_content) as ViewGroup
                        val itemView = itemBody.getChildAt(0)
                        if (itemView is MsgAudio) {
                            itemView.refreshPlayState()
                        }
                    } catch (_: Exception) {}
                }
            }

            // Builds one row in order: time label, status, sender layout and avatar side, badge,
            // content view, click handlers, and finally registration of the holder.
            override fun convert(helper: SparseViewHolder, item: MsgBean) {

                // 时间戳
                val index = helper.itemView.tag as Int
                try {
                    // The last index is the top of the reversed list and always shows its time;
                    // other rows hide it when they fall in the same time window as the row above
                    // (index + 1).
                    if (index == messages.size - 1) {
                        helper.findText(R.id.messageItemTime).visibility = View.VISIBLE
                        helper.findText(R.id.messageItemTime).text = TimeFormatter.format(item.timestamp)
                    } else {
                        val isSameMinute = TimeUtils.isSameTimeWindow(item.timestamp * 1000L, messages[index + 1].timestamp * 1000L)
                        if (isSameMinute) {
                            helper.findText(R.id.messageItemTime).visibility = View.GONE
                        } else {
                            helper.findText(R.id.messageItemTime).visibility = View.VISIBLE
                            helper.findText(R.id.messageItemTime).text = TimeFormatter.format(item.timestamp)
                        }
                    }
                } catch (_: Exception) {
                    helper.findText(R.id.messageItemTime).visibility = View.VISIBLE
                    helper.findText(R.id.messageItemTime).text = TimeFormatter.format(item.timestamp)
                }

                helper.findView(R.id.message_item_alert).visibility = View.GONE

                bindStatus(helper, item)

                val bodyParams: FrameLayout.LayoutParams = helper.findView(R.id.message_item_body).layoutParams as FrameLayout.LayoutParams
                // Notices are centred with no avatar or name; every other message gets a sender
                // name, avatar and side.
                if (("notice") == (item.sub_type)) {
                    bodyParams.gravity = Gravity.CENTER_HORIZONTAL
                    helper.findImage(R.id.ivLeft).visibility = View.GONE
                    helper.findImage(R.id.ivRight).visibility = View.GONE
                    helper.findView(R.id.message_item_name_layout).visibility = View.GONE
                    helper.findText(R.id.message_item_nickname).text = ""
                } else {
                    helper.findView(R.id.message_item_name_layout).visibility = View.VISIBLE
                    // Sender name choice: when nickname and `from_name` differ, own-side messages
                    // (orientation 1) use a non-empty remark, then a non-empty nickname, then
                    // `from_name`; otherwise remark wins over nickname, which wins over
                    // `from_name`.
                    val nickName: String? = if (item.nickname != item.from_name) {
                        (if (item.orientation == 1 && !item.from_name_remark.isNullOrEmpty()) {
                            item.from_name_remark
                        } else if (item.nickname.isNullOrEmpty()) {
                            item.from_name
                        } else {
                            item.nickname
                        })
                    } else {
                        // 普通用户设置备注大于昵称大于账号
                        (if (item.from_name_remark.isNullOrEmpty()) {
                            if (item.nickname.isNullOrEmpty()) {
                                item.from_name
                            } else {
                                item.nickname
                            }
                        } else {
                            item.from_name_remark
                        })
                    }
                    helper.findText(R.id.message_item_nickname).text = nickName

                    // The avatar goes into the left image for orientation 0 and the right one for
                    // anything else, falling back to the default icon on error.
                    Glide.with(applicationContext).load(AvatarUrlHelper.buildUrl(item.avatar)).apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar)).into(
                        if (item.orientation == 0)
                            helper.findImage(R.id.ivLeft)
                        else
                            helper.findImage(R.id.ivRight)
                    )

                    // 头像显示被管理员标识的用户名
                    if (managerUids.isNullOrEmpty()) {
                        helper.findView(R.id.message_item_name_icon).visibility = View.GONE
                    } else {
                        val lid: Int = R.id.message_item_name_icon
                        val rid: Int = R.id.message_item_name_icon_right

                        // The badge is shown on the same side as the avatar: the right badge for
                        // orientation 1, the left one otherwise, and the other is hidden.
                        val (yes, no) = if (item.orientation == 1) {
                            Pair(rid, lid)
                        } else {
                            Pair(lid, rid)
                        }
                        helper.findView(yes).visibility = View.VISIBLE
                        helper.findView(no).visibility = View.GONE

                        var managerText = "普通"

                        try {
                            // Index 0 is the owner, so the sender gets the owner badge; any other
                            // id in the list gets the admin badge, and everyone else the plain
                            // one. A failure in the lookup falls back to the plain badge.
                            if (managerUids!![0].equals(item.from)) {
                                helper.findText(yes).setBackgroundResource(R.drawable.shape_r_4_round_ecc149)
                                managerText = "群主"
                            } else if (managerUids!!.contains(item.from)) {
                                helper.findText(yes).setBackgroundResource(R.drawable.shape_r_4_round_6cd9a3)
                                managerText = "管理员"
                            } else {
                                helper.findText(yes).setBackgroundResource(R.drawable.shape_r_4_round_74b3ff)
                                managerText = "普通"
                            }
                        } catch (e: Exception) {
                            helper.findText(yes).setBackgroundResource(R.drawable.shape_r_4_round_74b3ff)
                            managerText = "普通"
                        }
                        helper.findText(yes).text = managerText
                    }

                    // Orientation 0 lays out the name, body and avatar on the left; anything else
                    // mirrors them to the right.
                    if (item.orientation == 0) {
                        (helper.findView(R.id.message_item_name_layout) as LinearLayout).gravity = Gravity.START
                        bodyParams.gravity = Gravity.LEFT
                        helper.findImage(R.id.ivLeft).visibility = View.VISIBLE
                        helper.findImage(R.id.ivRight).visibility = View.GONE
                    } else {
                        (helper.findView(R.id.message_item_name_layout) as LinearLayout).gravity = Gravity.END
                        helper.findImage(R.id.ivLeft).visibility = View.GONE
                        helper.findImage(R.id.ivRight).visibility = View.VISIBLE
                        bodyParams.gravity = Gravity.RIGHT
                    }
                }

                var itemType: String? = null

                // Recomputed per row from `chatId`; outside group chats the sender name row is
                // hidden again even if it was shown above.
                itemType = if (chatId?.contains("group") ?: false) "group" else "one"

                // 仅群聊显示发送者信息
                helper.findView(R.id.message_item_name_layout).visibility =
                    if (("group") == (itemType))
                        View.VISIBLE
                    else
                        View.GONE

                // Only file, text, image, voice and video rows get a checkbox in multi-select; the
                // same five types are the only ones the overlay click will toggle.
                val selectableVisible: Boolean =
                    (item.content_type == "file" || item.content_type == "txt" ||
                            item.content_type == "img" || item.content_type == "voice" ||
                            item.content_type == "video")

                helper.findView(R.id.checkbox).visibility = if (!selectableVisible || !isMultiSelect)
                    View.GONE
                else
                    View.VISIBLE

                // In multi-select a transparent layer covers each row so taps select the row
                // instead of reaching the message content.
                helper.findView(R.id.viewLayer).visibility = if (isMultiSelect)
                    View.VISIBLE
                else
                    View.GONE

                helper.findView(R.id.checkbox).isSelected = item.isChecked

                val messageItemBody = helper.findView(R.id.message_item_content) as FrameLayout
                // Rows are recycled, so the previous content view is removed before a new one is
                // built for this message type; unknown types get an empty view.
                messageItemBody.removeAllViews()//清空
                val v: View = if (item.sub_type == "notice") {
                    MsgNotify(this@SearchChatListActivity, item)
                } else when (item.content_type) {
                    "txt" -> MsgText(this@SearchChatListActivity, item, adminBean = adminInfo)
                    "voice" -> MsgAudio(this@SearchChatListActivity, item, audioPlayer, bean = adminInfo)
                    "img" -> MsgPhoto(this@SearchChatListActivity, item, false, false, null, adminInfo)
                    "video" -> MsgVideo(this@SearchChatListActivity, item, false, adminInfo)
                    "file" -> MsgFile(this@SearchChatListActivity, item, bean = adminInfo)
                    "group_notice" -> MsgGroupNotice(this@SearchChatListActivity, item)
                    else -> View(this@SearchChatListActivity)
                }
                messageItemBody.addView(v)

                // 左侧头像
                helper.findView(R.id.ivLeft).setOnClickListener {
                    AnkoInternals.internalStartActivity(this@SearchChatListActivity, UserDetailsActivity::class.java,
                        arrayOf("uid" to item.from)
                    )
                }
                // 右侧头像
                helper.findView(R.id.ivRight).setOnClickListener {
                    AnkoInternals.internalStartActivity(this@SearchChatListActivity, UserDetailsActivity::class.java,
                        arrayOf("uid" to item.from)
                    )
                }

                // 列表项的点击事件
                helper.findView(R.id.viewLayer).setOnClickListener {
                    // Rows that cannot be forwarded or deleted ignore the tap even though the
                    // overlay covers them.
                    if (item.content_type != "file" && item.content_type != "txt" && item.content_type != "img" && item.content_type != "voice" && item.content_type != "video") return@setOnClickListener

                    // At most 20 messages can be checked; unchecking is always allowed, so a user
                    // at the limit can still free a slot.
                    if (selectedCount >= 20 && !item.isChecked) {
                        EmptySearchDialog(this@SearchChatListActivity)
                            .setTitleAndButton("最多可选择20条信息", "确认")
                            .show()
                        return@setOnClickListener
                    }

                    // 切换选择状态
                    item.isChecked = !item.isChecked
                    selectedCount = if (item.isChecked) selectedCount + 1 else selectedCount - 1
                    helper.findView(R.id.checkbox).isSelected = item.isChecked

                    // When nothing is selected the counter clears and both action buttons drop to
                    // 0.2 alpha; the forward and delete handlers read alpha 1 as enabled.
                    val text: CharSequence = if (selectedCount == 0) {
                        ""
                    } else Html.fromHtml(String.format(resources.getString(R.string.string_selected_msg_count), selectedCount))

                    findViewById<TextView>(R.id.select_msg_count).text = text
                    val alpha = if (selectedCount == 0) 0.2f else 1.0f
                    findViewById<ImageView>(R.id.delmsg).alpha = alpha
                    findViewById<TextView>(R.id.forward).alpha = alpha
                }
                // A holder that is rebound for another position is stored only once.
                if (!holders.contains(helper)) {
                    holders.add(helper)
                }
            }

        }

        findViewById<RecyclerView>(R.id.chat_list_recycler_view).adapter = adapter

        //查询管理员
        if (chatId?.contains("group") == true) {
            loadGroupInfo(0)
        }

    }

    /**
     * Playback stops when the screen leaves the foreground; the player's stop callback then clears
     * the play flag.
     */
    override fun onPause() {
        super.onPause()
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop()
        }
    }

    /**
     * Back leaves multi-select first; only a second back press reaches the normal handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && isMultiSelect){
            exitMultiSelect()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("DEPRECATION")
    override fun isEarModeForced(): Boolean {
        val manager = audioPlayer.getAudioManager()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            if (devices != null && devices.isNotEmpty()) {
                for (d in devices) {
                    if (d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        return true
                    }
                }
            }
            return super.isEarModeForced()
        }
        return manager.isWiredHeadsetOn || manager.isBluetoothA2dpOn || manager.isBluetoothScoOn
    }

    /**
     * State 1 maps to the music stream and anything else to the earpiece stream. It only acts
     * while playing, and it stops playback before switching, so the user starts the message again
     * on the new stream.
     */
    override fun onEarStateChanged(state: Int) {
        val streamType = if (state == 1) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL
        if (!audioPlayer.isPlaying()) return
        audioPlayer.stop()
        audioPlayer.setStreamType(streamType)
    }

    /**
     * The viewer gets the position among image and video messages only; `indexOf` gives -1 when
     * the clicked message is not one of them.
     */
    override fun onMediaClick(msgBean: MsgBean?, position: Int) {
        val dataList = ArrayList(messages.filter { it.content_type == "img" || it.content_type == "video" })
        AnkoInternals.internalStartActivity(this, MediaShowPicActivity::class.java,
            arrayOf("key" to chatId,"index" to dataList.indexOf(msgBean))
        )
        overridePendingTransition(R.anim.act_enter_alpha, 0)
    }

    fun onNotified(chatUid: String?) {}

    /**
     * Enters multi-select with the count at 1 and rebinds every row so checkboxes and overlays
     * appear.
     */
    override fun onGroupSelect() {
        selectedCount = 1;
        isMultiSelect = true
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE

        // 获取底部布局对象
        val bottomLayout = findViewById<LinearLayout>(R.id.bottom_item_layout)

        // 多选底部菜单（初始位置移出屏幕以方便动画滑入）
        ObjectAnimator.ofFloat(
            bottomLayout,
            "translationY",
            0f,
            MediaHelper.dpToPx(this, 120f)
        ).apply {
            setDuration(120)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    bottomLayout.visibility = View.VISIBLE
                    // 转发和删除按钮，默认透明度为点亮状态
                    findViewById<ImageView>(R.id.delmsg).alpha = 1f
                    findViewById<TextView>(R.id.forward).alpha = 1f

                    // 底部菜单滑出来效果
                    ObjectAnimator.ofFloat(
                        bottomLayout,
                        "translationY",
                        MediaHelper.dpToPx(this@SearchChatListActivity, 50f),
                        0f
                    ).apply {
                        setDuration(220)
                        start()
                    }
                }
            })
            start()
        }
        val text = String.format(resources.getString(R.string.string_selected_msg_count), selectedCount)
        findViewById<TextView>(R.id.select_msg_count).text = Html.fromHtml(text)
    }

    override fun onForward(msgBean: MsgBean?) {
        AnkoInternals.internalStartActivity(this, ForwardActivity::class.java,
            arrayOf("data" to msgBean))
    }

    /**
     * Group messages are saved along with their group name; a null result from the database shows
     * an empty toast.
     */
    override fun onCollect(item: MsgBean?) {
        if (item != null) {
            val dao = DbDao.getInstance(applicationContext)
            val r = dao.collectMsg(item, if ("group" == item.type) item.to_name else null)
            if (r != null)
                showToast("收藏成功")
            else
                showToast("")
        }
    }

    override fun onDelete(item: MsgBean) {
        removeMessage(item)
    }


    /**
     * Messages without a server id cannot be revoked and are ignored.
     */
    override fun onWithdraw(item: MsgBean?) {
        if (item != null && !TextUtils.isEmpty(item.mid)) {
            val body = FormBody.Builder()
                .add("to", "$targetId")
                .add("type", "2")
                .add("mid", item.mid!!)
                .build()
            HttpHelper.postInActivity(this, "revoke", body, BaseResData::class.java,
                object : ResponseCallback {
                    override fun onSuccess(result: Any?) {
                        val data = result as BaseResData
                        // On code 200 the message is rewritten locally as a revoked notice stamped
                        // with the current time in seconds, saved and redrawn; other codes show
                        // the server text, and network errors are ignored.
                        if (data.code == 200) {
                            item.content_type = "notice"
                            item.sub_type = "notice"
                            item.content = "此消息已撤回"
                            item.timestamp = (System.currentTimeMillis() / 1000).toInt()
                            val dao = DbDao.getInstance(applicationContext)
                            dao.updateMsg(item)
                            adapter.notifyDataSetChanged()
                        } else {
                            showToast(data.msg)
                        }
                    }
                    override fun onError(error: Any?) {}
                }
            )
        }
    }

    /**
     * The database copy is deleted only when the message has a server id, but it always leaves the
     * in-memory list.
     */
    private fun removeMessage(item: MsgBean?) {
        if (item != null) {
            if (item.mid != null) {
                val dao = DbDao.getInstance(applicationContext)
                dao.deleteFromMid(item.mid!!)
                // The position is read before removal; deleting the bottom message (index 0) posts
                // an `OperatorEvent` with code 7 for the target.
                if (messages.indexOf(item) == 0) {
                    EventBus.getDefault().post(OperatorEvent(7, targetId!!, sessionType = "group"))
                }
            }
        }
        messages.remove(item)
        adapter.notifyDataSetChanged()
    }

    /**
     * The local removal happens on confirm for everyone; the server-side group delete is attempted
     * only when this user is owner or admin, and any failure there, including a missing id, is
     * swallowed.
     */
    override fun onGroupDelete(msgBean: MsgBean?) {
        ExitLoginDialog(this)
            .setTitleAndButton("是否从其他设备删除这条消息？", "删除")
            .setOnConfirmListener{
                removeMessage(msgBean)
                try {
                    if (canDeleteRemote) {
                        deleteGroupMessage(targetId!!,msgBean!!.mid!!)
                    }
                } catch (_: Exception){}
            }.show()
    }

    /**
     * The query result is delivered on the main thread because `onMessagesLoaded` touches views;
     * `lastMsgId` must already be set by `initData`.
     */
    private fun loadMoreMessages() {
        val mDao = DbDao.getInstance(applicationContext)
        val observable = mDao.queryMsgPageRx(chatId!!, startId = lastMsgId!!, pageSize = 20)
        observable?.list()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { messages ->
            onMessagesLoaded(messages)
        }
    }

    /**
     * The spinner always stops and results are always appended. A full page of 20 moves the cursor
     * to its last id; a short page, say 12, means the history is exhausted and pull-to-load is
     * turned off.
     */
    private fun onMessagesLoaded(messages: List<MsgBean>) {
        findViewById<SwipeRefreshLayout>(R.id.chatup_list_layout).isRefreshing = false
        this.messages.addAll(messages)
        adapter.notifyDataSetChanged()
        if (messages.size >= 20) {
            lastMsgId = messages[messages.size - 1].id
        } else {
            findViewById<SwipeRefreshLayout>(R.id.chatup_list_layout).isEnabled = false
        }
    }

    /**
     * On success `managerUids` is rebuilt with the owner first and supervisors after, and
     * `canDeleteRemote` and `adminInfo` are derived from it before every row is rebound; failures
     * and non-200 codes leave the previous state.
     */
    fun loadGroupInfo(type: Int) {
        // 群聊设置获取特殊权限
        // 被管理员标识的用户消息内容会显示管理员标识
        HttpHelper.getInActivity(this,"detail_group/$targetId",
            GroupInfoData::class.java,
            object : ResponseCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(result: Any?) {
                    val data = result as GroupInfoData
                    if (data.code == 200) {
                        managerUids?.clear()
                        val obj = data.data

                        if (obj != null) {
                            // 群主
                            managerUids = arrayListOf(obj.manager_uid!!)

                            // 群管理
                            val super_uids = obj.supervise_uid
                            if (super_uids != null)
                                managerUids?.addAll(super_uids)

                            // 群主或管理员可删除所有人的消息
                            canDeleteRemote = managerUids!!.contains(App.userId)
                            // `adminInfo` is handed to the text, audio, image, video and file
                            // content views built in `convert`.
                            adminInfo = AdminBean().apply { isAdmin = canDeleteRemote }

                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                override fun onError(error: Any?) {}
            }
        )
    }

    private fun onBackClick(view: View) { finish() }

    /**
     * 取消逐条转发或者删除
     */
    private fun onCancelClick(view: View) { exitMultiSelect() }

    private fun onRefresh() { loadMoreMessages() }

    /**
     * Alpha stands in for the enabled state: the button is only lit while at least one message is
     * checked.
     */
    private fun onForwardSelected(view: View) {
        if (view.alpha != 1f) return

        // 选中的列表项
        val selectedMessages = ArrayList(messages.filter { it.isChecked })
        // All checked messages go to the forward screen in list order, and multi-select is closed
        // straight away.
        AnkoInternals.internalStartActivity(this, ForwardActivity::class.java,
            arrayOf("forwards" to selectedMessages)
        )
        exitMultiSelect()
    }

    private fun onDeleteSelected(view: View) {
        if (view.alpha != 1f) return
        ExitLoginDialog(this)
            .setTitleAndButton("是否确认删除？","删除")
            .setOnConfirmListener(this::deleteSelectedMessages)
            .show()
    }

    /**
     * The checked messages are removed from the list and then from the database; `exitMultiSelect`
     * performs the adapter refresh.
     */
    private fun deleteSelectedMessages(view: View) {
        val selectedMessages = ArrayList(messages.filter { it.isChecked })
        messages.removeAll(selectedMessages)
        // 从数据库删除
        DbDao.getInstance(applicationContext).deleteMsgs(selectedMessages)
        exitMultiSelect()
    }

    /**
     * Clears every check, hides the bar and cancel button, and resets the bar's offset to 0 at
     * once so the next slide-in starts from a known place.
     */
    private fun exitMultiSelect() {
        val selected = ArrayList(messages.filter { it.isChecked })
        for (item in selected) item.isChecked = false
        isMultiSelect = false
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.cancel).visibility = View.GONE
        val bottomLayout = findViewById<LinearLayout>(R.id.bottom_item_layout)
        bottomLayout.visibility = View.GONE
        ObjectAnimator.ofFloat(bottomLayout, "translationY", 0f).setDuration(0).start()
    }

}
