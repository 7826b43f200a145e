/*
 * Runs a chat screen whose subclasses supply the chat type and id, the title, the details screen,
 * calls and the recall request. Messages are kept newest first in messages, which feeds a reversed
 * RecyclerView, so index 0 is drawn at the bottom and older pages from DbDao are appended to the
 * end. Each send goes through newMessage and then dispatch, which stores the message in DbDao,
 * shows it, makes it the conversation row's preview and hands it to SocketThread. Status, revoke
 * and read events from EventBus later change the same objects in place. The adapter must exist
 * before loadMore runs, and markRead resets the row's unread count and refreshes the chats badge
 * on MainActivity.
 */
package com.vallano.moment.module.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Parcelable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.firstMatch
import app.chat.markMessageRead
import app.download.AvatarUrlHelper
import app.event.FriendEvent
import app.event.GroupEvent
import app.event.MessageEvent
import app.event.MessageStatusEvent
import app.event.MsgEvent
import app.event.OperatorEvent
import app.listener.ChatActionListener
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.AudioPlayer
import app.media.MediaLoader
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.TimeUtils
import app.media2.time.TimeFormatter
import app.shared.common.listener.PlaybackListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseSensorActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.AdminBean
import com.vallano.moment.entity.PhotoData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.contact.UserDetailsActivity
import com.vallano.moment.module.user.userInfo.CollectionActivity
import com.vallano.moment.module.other.MediaShowPicActivity
import com.vallano.moment.module.other.RecordMediaActivity
import com.vallano.moment.msgType.MsgAudio
import com.vallano.moment.msgType.MsgCall
import com.vallano.moment.msgType.MsgFile
import com.vallano.moment.msgType.MsgGroupNotice
import com.vallano.moment.msgType.MsgNotify
import com.vallano.moment.msgType.MsgPhoto
import com.vallano.moment.msgType.MsgText
import com.vallano.moment.msgType.MsgVideo
import com.vallano.moment.server.SocketThread
import com.vallano.moment.widget.CustomEditText
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.UUID

/**
 * What the one-to-one and the group chat share: the message list (newest at the bottom, older
 * pages on pull), sending text, pictures, videos, voice and files, live updates from the socket,
 * send states, resend, read marks and the long-press actions of the message rows.
 */
abstract class BaseChatActivity : BaseSensorActivity(), ChatActionListener {
    /** "friend" or "group". */
    abstract val chatType: String

    /** The friend's uid or the group's gid. */
    var chatId: String = ""
        /**
         * Only this class and its subclasses assign it, which readExtras is expected to do before
         * anything reads key.
         */
        protected set

    /**
     * Shown in the title bar, stored as to_name on outgoing messages, and used as the name of a
     * newly created conversation row.
     */
    protected var chatTitle: String? = null
    protected var adminInfo: AdminBean? = null
    /**
     * bindRole reads the first uid as the group owner and every other uid as an admin; null or
     * empty shows no badges.
     */
    protected var managerUids: List<String>? = null

    /**
     * Newest first: index 0 is the latest message, and loadMore appends older ones at the end.
     */
    val messages: ArrayList<MsgBean> by lazy(EmptyMsgListProvider)
    lateinit var adapter: ViewHolderAdapter<MsgBean>
    protected val audioPlayer by lazy { AudioPlayer(this) }
    protected val input: CustomEditText by lazy { findViewById<CustomEditText>(R.id.etInput) }
    private val list: RecyclerView by lazy { findViewById<RecyclerView>(R.id.rvChat) }
    private var isMultiSelect = false
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    /**
     * Mid of the last incoming message reported as read, so markRead sends each read mark once.
     */
    private var readMid: String? = null

    /**
     * Joins type and id with no separator, so "friend" and "42" give "friend42"; it keys the DB
     * pages, the conversation row and OperatorEvent.
     */
    protected val key: String
        get() = chatType + chatId

    /** Reads the chat id and title from the intent. */
    abstract fun readExtras(intent: Intent)

    /** The settings screen of this chat. */
    abstract fun openDetails()

    /** The call button. */
    abstract fun startCall()

    /** Sends the recall request for msg. */
    abstract fun requestWithdraw(msg: MsgBean)

    override fun getLayoutId(): Int = R.layout.activity_chat

    override fun initViews() {
        // Reversed: index 0 (the newest message) sits at the bottom.
        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
    }

    override fun initData() {
        readExtras(intent)
        findViewById<TextView>(R.id.tvTitle).text = chatTitle
        EventBus.getDefault().register(this)
        // Every playback state change redraws the list, so rows built with audioPlayer pick up the
        // new state; the callbacks only come after adapter is set below.
        audioPlayer.setListener(object : PlaybackListener {
            override fun onPrepared() = adapter.notifyDataSetChanged()
            override fun onCompletion() = adapter.notifyDataSetChanged()
            override fun onStopped() = adapter.notifyDataSetChanged()
            override fun onError(errorMsg: String) = adapter.notifyDataSetChanged()
        })
        // The adapter must be built before loadMore, which notifies it; reading the lateinit field
        // earlier would throw.
        adapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_msg, messages) {
            override fun convert(helper: SparseViewHolder, item: MsgBean) = bindMessage(helper, item)
        }
        list.adapter = adapter
        loadMore()
        // Runs after loadMore because it looks for the newest incoming message among those loaded.
        markRead()
        // Fills the album's cache ahead, so the picker shows the pictures at once.
        MediaLoader.instance.loadMedia(applicationContext)
    }

    override fun initListeners() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.ivMore).setOnClickListener { openDetails() }
        // loadMore reads the DB on this thread, so the spinner can stop right after it returns.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            loadMore()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        findViewById<View>(R.id.tvSend).setOnClickListener { sendText() }
        findViewById<View>(R.id.ivAdd).setOnClickListener {
            val panel = findViewById<View>(R.id.llMorePanel)
            panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.ivVoice).setOnClickListener {
            val talk = findViewById<View>(R.id.tvHoldTalk)
            // voice is true when the hold-to-talk button is about to appear, and the text field
            // hides in its place.
            val voice = talk.visibility != View.VISIBLE
            talk.visibility = if (voice) View.VISIBLE else View.GONE
            input.visibility = if (voice) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.tvHoldTalk).setOnTouchListener { _, event -> onHoldTalk(event) }
        findViewById<View>(R.id.tvAlbum).setOnClickListener {
            startActivityForResult(Intent(this, AlbumActivity::class.java), REQ_ALBUM)
        }
        findViewById<View>(R.id.tvCamera).setOnClickListener {
            startActivityForResult(Intent(this, RecordMediaActivity::class.java), REQ_CAMERA)
        }
        findViewById<View>(R.id.tvFile).setOnClickListener {
            startActivityForResult(Intent(this, FileActivity::class.java), REQ_FILE)
        }
        findViewById<View>(R.id.tvCall).setOnClickListener { startCall() }
        findViewById<View>(R.id.tvCollect).setOnClickListener {
            startActivityForResult(Intent(this, CollectionActivity::class.java)
                .putExtra("isSend", true).putExtra("type", chatType).putExtra("id", chatId), REQ_COLLECTION)
        }
        findViewById<View>(R.id.tvCancelSelect).setOnClickListener { exitMultiSelect() }
        findViewById<View>(R.id.tvForwardSelected).setOnClickListener {
            // Copied into an ArrayList, which is Serializable, so it fits the intent extra; an
            // empty selection only leaves multi-select.
            val selected = ArrayList(messages.filter { it.isChecked })
            if (selected.isNotEmpty()) startActivity(Intent(this, ForwardActivity::class.java).putExtra("forwards", selected))
            exitMultiSelect()
        }
        findViewById<View>(R.id.tvDeleteSelected).setOnClickListener {
            val selected = messages.filter { it.isChecked }
            // Removed from the DB and the list before exitMultiSelect redraws; the conversation
            // row is then refreshed, since the deleted messages may include its preview.
            DbDao.getInstance(applicationContext).deleteMsgs(selected)
            messages.removeAll(selected)
            exitMultiSelect()
            refreshRow()
        }
    }

    // ---------------------------------------------------------------- list

    /** The next 20 older messages from the DB. */
    private fun loadMore() {
        // The anchor is the id of the oldest shown message, the last element; with an empty list
        // it is null, so the query starts from the newest. A null result leaves the list
        // unchanged.
        val older = DbDao.getInstance(applicationContext)
            .queryMsgPage(key, null, messages.lastOrNull()?.id, 20) ?: return
        messages.addAll(older)
        adapter.notifyDataSetChanged()
    }

    private fun bindMessage(helper: SparseViewHolder, item: MsgBean) {
        // The tag is read as the row's position in messages; because the list runs newest first,
        // index + 1 is the next older message.
        val index = helper.itemView.tag as Int
        val older = messages.getOrNull(index + 1)
        val time = helper.findText(R.id.messageItemTime)
        // Timestamps are in seconds, hence the * 1000; the time header shows on the oldest loaded
        // message and wherever this message and the older one fall outside the same window.
        if (older == null || !TimeUtils.isSameTimeWindow(item.timestamp * 1000L, older.timestamp * 1000L)) {
            time.visibility = View.VISIBLE
            time.text = TimeFormatter.format(item.timestamp)
        } else {
            time.visibility = View.GONE
        }
        // Sending shows a spinner (not for text), a failure the alert that resends.
        helper.findView(R.id.message_item_progress).visibility =
            if (item.msgStatus == 1 && item.content_type != "txt") View.VISIBLE else View.GONE
        // msgStatus 2 shows the alert, and tapping it resends this same message object.
        helper.findView(R.id.message_item_alert).apply {
            visibility = if (item.msgStatus == 2) View.VISIBLE else View.GONE
            setOnClickListener { resend(item) }
        }
        helper.findText(R.id.tvReadStatus).apply {
            // Shown only in one-to-one chats, on own messages (orientation 1) with status 0 that
            // are not notices.
            visibility = if (chatType == "friend" && item.orientation == 1 && item.msgStatus == 0 && item.sub_type != "notice") View.VISIBLE else View.GONE
            // isRead stays true until the friend's read receipt arrives.
            text = if (item.isRead) "未读" else "已读"
        }

        val bodyParams = helper.findView(R.id.message_item_body).layoutParams as FrameLayout.LayoutParams
        val left = helper.findImage(R.id.ivLeft)
        val right = helper.findImage(R.id.ivRight)
        val nameLayout = helper.findView(R.id.message_item_name_layout) as LinearLayout
        // A notice is centred, with no avatars or names.
        if (item.sub_type == "notice" || item.content_type == "notice") {
            bodyParams.gravity = Gravity.CENTER_HORIZONTAL
            left.visibility = View.GONE
            right.visibility = View.GONE
            nameLayout.visibility = View.GONE
        } else {
            val mine = item.orientation == 1
            bodyParams.gravity = if (mine) Gravity.RIGHT else Gravity.LEFT
            nameLayout.gravity = if (mine) Gravity.END else Gravity.START
            left.visibility = if (mine) View.GONE else View.VISIBLE
            right.visibility = if (mine) View.VISIBLE else View.GONE
            // The message's own avatar wins, else from_avatar; the default icon covers loading and
            // errors, on the right for own messages and on the left otherwise.
            Glide.with(applicationContext).load(AvatarUrlHelper.buildUrl(item.avatar ?: item.from_avatar))
                .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                .into(if (mine) right else left)
            // Either avatar opens the sender's profile by item.from.
            val openUser = View.OnClickListener {
                startActivity(Intent(this, UserDetailsActivity::class.java).putExtra("uid", item.from))
            }
            left.setOnClickListener(openUser)
            right.setOnClickListener(openUser)
            // Sender names and role badges only in groups.
            nameLayout.visibility = if (chatType == "group") View.VISIBLE else View.GONE
            // The remark comes first, then the nickname, then from_name.
            helper.findText(R.id.message_item_nickname).text =
                if (!item.from_name_remark.isNullOrEmpty()) item.from_name_remark
                else if (!item.nickname.isNullOrEmpty()) item.nickname else item.from_name
            bindRole(helper, item, mine)
        }

        // Only text, pictures, voice, video and files can be checked, and never notices.
        val selectable = item.content_type in SELECTABLE && item.sub_type != "notice"
        helper.findView(R.id.checkbox).apply {
            visibility = if (isMultiSelect && selectable) View.VISIBLE else View.GONE
            isSelected = item.isChecked
        }
        // In multi-select the layer covers the row and takes its clicks, flipping isChecked on
        // selectable rows and ignoring the rest.
        helper.findView(R.id.viewLayer).apply {
            visibility = if (isMultiSelect) View.VISIBLE else View.GONE
            setOnClickListener {
                if (!selectable) return@setOnClickListener
                item.isChecked = !item.isChecked
                helper.findView(R.id.checkbox).isSelected = item.isChecked
            }
        }

        val body = helper.findView(R.id.message_item_content) as ViewGroup
        // Rows are reused, so the previous body is removed before a fresh view is built for this
        // item.
        body.removeAllViews()
        body.addView(messageView(item))
    }

    /** Owner and admin badges beside the sender's name. */
    private fun bindRole(helper: SparseViewHolder, item: MsgBean, mine: Boolean) {
        // The badge sits on the side of the name (right for own messages); the other side's badge
        // is hidden first, so a reused row never shows both.
        val shown = helper.findText(if (mine) R.id.message_item_name_icon_right else R.id.message_item_name_icon)
        helper.findView(if (mine) R.id.message_item_name_icon else R.id.message_item_name_icon_right).visibility = View.GONE
        val managers = managerUids
        if (managers.isNullOrEmpty() || !managers.contains(item.from)) {
            shown.visibility = View.GONE
            return
        }
        shown.visibility = View.VISIBLE
        // The first uid in managerUids gets the owner badge, and any other listed uid gets the
        // admin badge.
        if (managers[0] == item.from) {
            shown.setBackgroundResource(R.drawable.shape_r_4_round_ecc149)
            shown.text = "群主"
        } else {
            shown.setBackgroundResource(R.drawable.shape_r_4_round_6cd9a3)
            shown.text = "管理员"
        }
    }

    /** The row body by content type; a notice (including a recalled message) is one plain line. */
    private fun messageView(item: MsgBean): View = if (item.sub_type == "notice" || item.content_type == "notice") {
        // Notices, and any content type not listed below, render as MsgNotify.
        MsgNotify(this, item)
    } else when (item.content_type) {
        "txt" -> MsgText(this, item, true, null, adminInfo)
        "voice" -> MsgAudio(this, item, audioPlayer, true, adminInfo)
        "img" -> MsgPhoto(this, item, true, false, null, adminInfo)
        "video" -> MsgVideo(this, item, true, adminInfo)
        "file" -> MsgFile(this, item, true, null, adminInfo)
        "group_notice" -> MsgGroupNotice(this, item)
        "call" -> MsgCall(this, item, chatId)
        else -> MsgNotify(this, item)
    }

    /** Adds a message of this chat at the bottom unless it is already shown. */
    protected fun showMessage(msg: MsgBean) {
        // A message that the matcher already finds in the list is not added again, so an event
        // that delivers it a second time does not show it twice.
        if (messages.firstMatch(MsgEventMatcher(MessageEvent(msg))) != null) return
        // Index 0 is drawn at the bottom, and scrolling to 0 brings it into view.
        messages.add(0, msg)
        adapter.notifyDataSetChanged()
        list.scrollToPosition(0)
    }

    /**
     * One-to-one: friend messages in either direction between this user and chatId. Group: group
     * messages addressed to chatId.
     */
    protected open fun belongsHere(msg: MsgBean): Boolean = if (chatType == "friend") {
        msg.type == "friend" && (msg.from == chatId || msg.to == chatId)
    } else {
        msg.type == "group" && msg.to == chatId
    }

    // ---------------------------------------------------------------- sending

    /** A new outgoing message of this chat, stored as "sending". */
    protected fun newMessage(contentType: String, content: String, remark: String?): MsgBean {
        // The cached profile supplies the avatar and names; without a cache they stay null.
        val user = PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
        val now = System.currentTimeMillis()
        return MsgBean().apply {
            // The mid joins the chat id, the time in ms and the first eight characters of a random
            // UUID, for example "42_5000_" plus those eight; sendId is "verify:5000:" followed by
            // that mid.
            mid = "${chatId}_${now}_" + UUID.randomUUID().toString().substring(0, 8)
            sendId = "verify:$now:$mid"
            from = App.userId
            to = chatId
            type = chatType
            content_type = contentType
            this.content = content
            this.remark = remark
            // Converted to seconds: 5,000 ms gives 5.
            timestamp = (now / 1000).toInt()
            orientation = 1
            msgStatus = 1
            avatar = user?.avatar
            from_avatar = user?.avatar
            nickname = user?.nickname
            from_name = user?.nickname
            to_name = chatTitle
            isRead = true
        }
    }

    /** Stores, shows and sends msg; the conversation row takes it as preview. */
    protected fun dispatch(msg: MsgBean) {
        // The message is stored before it is sent, so a later status event can find the stored row
        // through findMsgByMids.
        DbDao.getInstance(applicationContext).insertMsg(key, msg)
        showMessage(msg)
        updateRow(msg)
        SocketThread.getInstance().sendMsg(msg)
    }

    private fun sendText() {
        val text = input.text?.toString() ?: ""
        // Blank input, even a run of spaces, is not sent, and the field is cleared only after a
        // send.
        if (text.isBlank()) return
        dispatch(newMessage("txt", text, textRemark()))
        input.setText("")
    }

    /** The remark sent with a text: the mentioned uids in a group. */
    protected open fun textRemark(): String? = null

    private fun sendFile(contentType: String, path: String, remark: String?) {
        // Attachments, voice and collected messages all go through here, and the panel closes
        // after each one.
        dispatch(newMessage(contentType, path, remark))
        findViewById<View>(R.id.llMorePanel).visibility = View.GONE
    }

    private fun resend(msg: MsgBean) {
        // The status goes back to sending (1) in the DB and on screen before the socket retries,
        // so the spinner replaces the alert.
        msg.msgStatus = 1
        DbDao.getInstance(applicationContext).updateMsg(msg)
        adapter.notifyDataSetChanged()
        SocketThread.getInstance().resend(msg)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onHoldTalk(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Without microphone permission a press only asks for it, and the user presses
                // again once it is granted.
                if (isPermissionDenied(Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                    return true
                }
                startRecord()
            }
            MotionEvent.ACTION_UP -> stopRecord(true)
            MotionEvent.ACTION_CANCEL -> stopRecord(false)
        }
        // Returning true for every event keeps the gesture's later UP and CANCEL events coming to
        // this listener.
        return true
    }

    private fun startRecord() {
        // The file name carries the time in ms and sits in the app's voice cache folder; the audio
        // is AAC in an ADTS stream.
        val file = File(MediaHelper.getAppDir(".cache/voice"), "and_${System.currentTimeMillis()}.aac")
        var created: MediaRecorder? = null
        try {
            @Suppress("DEPRECATION")
            val r = MediaRecorder()
            // created holds the recorder from construction on, so a failure during setup, prepare
            // or start still releases it.
            created = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            // These fields are set only after start succeeds, so stopRecord finds no recorder
            // after a failed start.
            recorder = r
            recordFile = file
            recordStart = System.currentTimeMillis()
            findViewById<TextView>(R.id.tvHoldTalk).text = "松开 发送"
        } catch (e: Exception) {
            created?.release()
            showToast("无法录音")
        }
    }

    private fun stopRecord(send: Boolean) {
        val r = recorder ?: return
        // Cleared first, so a second call (ACTION_UP and then onPause) returns at once.
        recorder = null
        findViewById<TextView>(R.id.tvHoldTalk).text = "按住 说话"
        try {
            // MediaRecorder.stop throws when no audio was captured, as after a very short tap;
            // release still runs.
            r.stop()
        } catch (_: Exception) {
        }
        r.release()
        // Whole seconds, truncated: 1,900 ms gives 1, and 900 ms gives 0, which is rejected below.
        val seconds = ((System.currentTimeMillis() - recordStart) / 1000).toInt()
        val file = recordFile ?: return
        if (!send) return
        if (seconds < 1) {
            file.delete()
            showToast("说话时间太短")
            return
        }
        // The length goes as the remark, capped at 60, so a 75-second hold is sent as "60".
        sendFile("voice", file.absolutePath, seconds.coerceAtMost(60).toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQ_ALBUM -> {
                @Suppress("UNCHECKED_CAST")
                val files = data.getSerializableExtra("data") as? ArrayList<PhotoData> ?: return
                // Pictures go as the compressed copy the album made; videos and GIFs as they are.
                files.forEach {
                    // Each picked file becomes its own message, in list order; a type containing
                    // "video" gives a video message and anything else a picture.
                    sendFile(if (it.type?.contains("video") == true) "video" else "img", it.compressPath ?: it.path, null)
                }
            }
            REQ_CAMERA -> data.getStringExtra("path")?.let {
                // Type 2 is a video; a missing type defaults to 1, a picture.
                sendFile(if (data.getIntExtra("type", 1) == 2) "video" else "img", it, null)
            }
            // The picker's json extra goes along as the remark.
            REQ_FILE -> data.getStringExtra("path")?.let { sendFile("file", it, data.getStringExtra("json")) }
            // A collected message is sent again as a new one.
            REQ_COLLECTION -> data.getParcelableExtra<MsgBean>("data")?.let {
                sendFile(it.content_type, it.content, it.remark)
            }
            // On return from the details screen the list is rebuilt from the DB.
            REQ_DETAILS -> reload()
        }
    }

    // ---------------------------------------------------------------- state

    /** Everything up to the newest message counts as read; a friend also learns it. */
    protected fun markRead() {
        val dao = DbDao.getInstance(applicationContext)
        // The newest incoming message, since index 0 is the newest.
        val latest = messages.firstOrNull { it.orientation == 0 }
        dao.getRecentChatListTable(key)?.let {
            // The row is written and OperatorEvent(11, key) is posted only when there is something
            // to reset.
            if (it.bean.unread_count != 0 || it.bean.remind) {
                it.bean.unread_count = 0
                it.bean.remind = false
                dao.updateRecentChatTable(it)
                EventBus.getDefault().post(OperatorEvent(11, key))
            }
        }
        // Only one-to-one chats send read marks, and only when the newest incoming mid differs
        // from the last one reported.
        if (chatType == "friend" && latest != null && latest.mid != readMid) {
            readMid = latest.mid
            markMessageRead(applicationContext, chatId, latest.mid)
        }
        // Badge 0 (chats) gets the DB's total unread count; when no MainActivity instance is held,
        // nothing happens.
        MainActivity.getInstance()?.setApplyBadge(0, dao.getTotalUnreadCount())
    }

    /** The conversation row shows msg as its last message. */
    private fun updateRow(msg: MsgBean) {
        val dao = DbDao.getInstance(applicationContext)
        val table = dao.getRecentChatListTable(key)
        // A chat without a row gets a new one with its id, type, title and rowAvatar().
        val bean = table?.bean ?: RecentChatBean().apply {
            id = chatId
            type = chatType
            name = chatTitle
            avatar = rowAvatar()
        }
        bean.mid = msg.mid
        bean.content = msg.content
        bean.content_type = msg.content_type
        bean.sub_type = msg.sub_type
        bean.timestamp = msg.timestamp
        bean.fromUserName = ""
        // An own message leaves nothing unread and shows no sender name in the preview.
        bean.unread_count = 0
        if (table != null) {
            table.bean = bean
            // updateTime takes the message's timestamp in seconds.
            table.updateTime = msg.timestamp.toLong()
            dao.updateRecentChatTable(table)
        } else {
            dao.insertRecent(key, bean)
        }
        EventBus.getDefault().post(OperatorEvent(11, key))
    }

    protected open fun rowAvatar(): String? = null

    /** After a deletion the row previews the newest message left. */
    private fun refreshRow() {
        val dao = DbDao.getInstance(applicationContext)
        // A chat without a row is left as it is.
        dao.getRecentChatListTable(key)?.let { dao.insertRecent(key, it.bean, true) }
        EventBus.getDefault().post(OperatorEvent(11, key))
    }

    protected fun reload() {
        messages.clear()
        // With the list empty, loadMore passes no anchor, so the newest page loads.
        loadMore()
    }

    private fun exitMultiSelect() {
        isMultiSelect = false
        // Every check is cleared so the next multi-select starts empty.
        messages.forEach { it.isChecked = false }
        findViewById<View>(R.id.llMultiBar).visibility = View.GONE
        findViewById<View>(R.id.llInput).visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    // ---------------------------------------------------------------- events

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Socket messages for other chats are ignored; a shown message counts as read at once,
        // since the chat is open.
        if (!belongsHere(event.msg)) return
        showMessage(event.msg)
        // A hook for subclasses, empty here.
        onIncoming(event.msg)
        markRead()
    }

    /** A message written locally for this chat (forward, call record, notice). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMsgEvent(event: MsgEvent) {
        if (belongsHere(event.msgBean)) showMessage(event.msgBean)
    }

    protected open fun onIncoming(msg: MsgBean) {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStatusEvent(event: MessageStatusEvent) {
        // Status events for messages that are not shown are ignored.
        val msg = messages.firstMatch(MsgStatusMatcher(event)) ?: return
        // The stored row already holds the server's mid and address.
        val stored = DbDao.getInstance(applicationContext).findMsgByMids(event.mid, event.localMid)
        if (stored != null) {
            msg.mid = stored.mid
            msg.content = stored.content
            msg.remark = stored.remark
            msg.localAudioPath = stored.localAudioPath
        } else if (event.mid != null) {
            // Without a stored row, only the server mid from the event is taken, when it has one.
            msg.mid = event.mid
        }
        // Status 0, 1 and 2 select the read label, the spinner and the alert in bindMessage.
        msg.msgStatus = event.status
        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendEvent(event: FriendEvent) {
        val bean = event.bean
        when (event.type) {
            "revoke" -> messages.firstMatch(RevokeEventMatcher(event))?.let {
                // A recalled message becomes a one-line notice in place.
                it.content_type = "notice"
                it.sub_type = "notice"
                it.content = "此消息已撤回"
                adapter.notifyDataSetChanged()
            }
            "group_del_msg" -> if (bean != null && bean.gid == chatId) {
                // Acts only for this group; the matching message leaves the list.
                messages.firstMatch(SocketRevokeMatcher(bean))?.let {
                    messages.remove(it)
                    adapter.notifyDataSetChanged()
                }
            }
            // The friend has read up to bean.mid.
            "read_msg" -> if (chatType == "friend" && bean?.uid == chatId) {
                // Because the list is newest first, subList(upTo, size) is the read message and
                // every older one, and only own messages change; when the mid is not shown, the
                // list is just redrawn.
                val upTo = messages.indexOfFirst { it.mid == bean?.mid }
                if (upTo >= 0) messages.subList(upTo, messages.size).filter { it.orientation == 1 }.forEach { it.isRead = false }
                adapter.notifyDataSetChanged()
            }
            "clearMsg" -> reload()
        }
    }

    /** History cleared in this chat's settings. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupEvent(event: GroupEvent) {
        if (event.id == chatId && event.type == chatType) {
            // Only the shown list is emptied here.
            messages.clear()
            adapter.notifyDataSetChanged()
        }
    }

    // ---------------------------------------------------------------- row actions

    override fun onDelete(msgBean: MsgBean) {
        // Deleted by mid from the DB, then from the list, and the row preview is refreshed.
        DbDao.getInstance(applicationContext).deleteFromMid(msgBean.mid)
        messages.remove(msgBean)
        adapter.notifyDataSetChanged()
        refreshRow()
    }

    override fun onWithdraw(msgBean: MsgBean?) {
        // A null message is ignored.
        msgBean?.let { requestWithdraw(it) }
    }

    override fun onForward(msgBean: MsgBean?) {
        startActivity(Intent(this, ForwardActivity::class.java).putExtra("data", msgBean as Parcelable))
    }

    override fun onCollect(msgBean: MsgBean?) {
        msgBean ?: return
        // The name stored with the collected message is its nickname, else from_name; a null
        // result shows the failure toast.
        val saved = DbDao.getInstance(applicationContext).collectMsg(msgBean, msgBean.nickname ?: msgBean.from_name)
        showToast(if (saved != null) "收藏成功" else "收藏失败")
    }

    override fun onGroupSelect() {
        // Hides the input and the panel and shows the multi bar; the redraw brings up the
        // checkboxes and layers.
        isMultiSelect = true
        findViewById<View>(R.id.llMultiBar).visibility = View.VISIBLE
        findViewById<View>(R.id.llInput).visibility = View.GONE
        findViewById<View>(R.id.llMorePanel).visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    override fun onGroupDelete(msgBean: MsgBean?) {
        msgBean?.let { onDelete(it) }
    }

    /** Pictures and videos open in the chat's media pager at this message. */
    override fun onMediaClick(msgBean: MsgBean?, type: Int) {
        msgBean ?: return
        val media = DbDao.getInstance(applicationContext).getMediaMsgs(key) ?: emptyList()
        // The media list is read in ascending order, while the pager index counts from the other
        // end: with 5 media and the clicked one at 1, the index is 3; a message not found counts
        // as 0.
        val ascending = media.indexOfFirst { it.mid == msgBean.mid }.coerceAtLeast(0)
        startActivity(Intent(this, MediaShowPicActivity::class.java)
            .putExtra("key", key)
            .putExtra("index", media.size - 1 - ascending))
    }

    override fun onEarStateChanged(earState: Int) {
        // Acts only while playing: it stops playback and picks the voice call stream for earState
        // 2 and the music stream otherwise.
        if (!audioPlayer.isPlaying()) return
        audioPlayer.stop()
        audioPlayer.setStreamType(if (earState == 2) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen stops playback and discards any recording in progress.
        if (audioPlayer.isPlaying()) audioPlayer.stop()
        stopRecord(false)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes that tell results apart in onActivityResult.
         */
        const val REQ_ALBUM = 11
        const val REQ_CAMERA = 12
        const val REQ_FILE = 13
        const val REQ_DETAILS = 14
        const val REQ_AT = 15
        const val REQ_COLLECTION = 16
        private val SELECTABLE = setOf("txt", "img", "voice", "video", "file")
    }
}
