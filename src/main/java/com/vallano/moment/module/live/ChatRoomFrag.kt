/*
 * Shows a live room's chat list. It pages in history from get_room_msg, adds messages pushed
 * through EventBus, and lets some viewer roles delete messages or mute senders. enterRoom stores
 * roomId and memberUid, which every request and the push filter depend on. initData registers with
 * EventBus, builds the adapter and loads page 1 if a room is already set. mData is shared by the
 * adapter, the network callbacks and the event handlers. New items go in at index 0, which the
 * reversed layout draws at the bottom, and older history is appended at the end.
 */
package com.vallano.moment.module.live

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.live.ChatRoomData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.widget.EmojiSplitTextView
import com.vallano.moment.widget.EnterSendEditText
import com.vallano.moment.widget.MarqueeTextView
import app.push.BaseFragment
import app.push.ChatRoomState
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.dialog.DeleteFriendsDialog
import shared.base.app.dialog.MessageActionDialog
import app.live.info.markAnchor
import app.live.info.markRoles
import app.chat.firstMatch
import app.live.info.sendRoomMessage
import app.login.LoginCheckKt
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import app.event.FriendEvent
import app.event.RoomMessageEvent
import app.event.RoomMsgDeleteEvent
import app.text.SimpleTextWatcher
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatRoomFrag : BaseFragment() {
    private lateinit var adapter: ViewHolderAdapter<MsgBean>
    private var roomId:String?=null//直播间id
    private var memberUid:String?=null//会员id
    /**
     * One-based history page for loadMessages(0); pull-to-refresh raises it, and a failed fetch
     * lowers it again but never below 1.
     */
    private var page=1
    /**
     * When true, onRoomEvent drops pushed messages whose content_type is "system"; the value is
     * stored per user under roomChatJoinHint plus the user id.
     */
    private var joinHintOn=false//入场通知是否开启
    private var roomName:String?=null//直播间名字
    /**
     * These role uid lists are overwritten by each get_room_msg response and passed to markRoles
     * for every message added afterwards.
     */
    private var manageList:Array<String>?=null//管理员
    private var  serviceList:Array<String>?=null//客服
    private var assistantList:Array<String>?=null//助理
    /**
     * Backing list shared by the adapter, the network callbacks and the EventBus handlers, all on
     * the main thread.
     */
    private val mData:ArrayList<MsgBean> by lazy { ArrayList() }
    override fun getLayoutResId(): Int {
        return R.layout.frag_room_chat
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: FriendEvent) {
        // An "init" FriendEvent fetches messages newer than the newest text message already shown,
        // unless the room is closed.
        if (event.type=="init"&&!ChatRoomState.isClosed()){
            loadMessages(1)
        }
    }
    override fun initData() {
        EventBus.getDefault().register(this)
        // The adapter reads mData directly, so every mutation below must be followed by a notify
        // call.
        adapter=object :ViewHolderAdapter<MsgBean>(activity,R.layout.item_room_chat,mData){
            @SuppressLint("SetTextI18n")
            override fun convert(helper: SparseViewHolder, item: MsgBean) {
                // System messages hide the role badge and show only the content, in a fixed
                // colour.
                if (item.content_type == "system"){
                    helper.findView(R.id.tv_type).visibility=View.GONE
                    helper.findText(R.id.tv_content).text=item.content
                    helper.findText(R.id.tv_content).setTextColor(Color.parseColor("#FFA800"))
                }else{
                    helper.findView(R.id.tv_type).visibility=View.VISIBLE
                    // The badge checks flags in this order: anchor, manager, customer service,
                    // assistant. A message flagged as both anchor and manager therefore shows the
                    // anchor label.
                    helper.findText(R.id.tv_type).text=if (item.isAnchor)"主播" else if (item.isManager)"管理员" else if(item.isCustomServer)"客服" else if (item.isAssistant) "助理" else "普通"
                    // The background uses the same order but adds isSelf before the default, so
                    // the viewer's own messages get a separate colour only when they carry no role
                    // flag.
                    helper.findText(R.id.tv_type).setBackgroundResource(if (item.isAnchor) R.drawable.shape_round_r_3_purple else if (item.isManager) R.drawable.shape_round_r_3_red else if (item.isCustomServer) R.drawable.shape_round_r_3_green else if (item.isAssistant) R.drawable.shape_round_r_3_shallow_purple else if (item.isSelf) R.drawable.shape_round_r_3_blue else R.drawable.shape_round_r_3_yellow)
                    // from_name is used only when nickname is empty, and the two branches end with
                    // different colon characters.
                    val name=if (TextUtils.isEmpty(item.nickname))item.from_name+":" else "${item.nickname}："
                    val emojiSplitTextView=helper.findText(R.id.tv_content) as EmojiSplitTextView
                    // Wrap width is the screen width minus 59dp; for example, a 1080px screen at
                    // density 3 gives 1080 - 177 = 903px.
                    val s=MediaHelper.getScreenWidth(requireContext())-MediaHelper.dpToPx(requireContext(), 59f).toInt()
                    val text="$name${item.content}"
                    // The name prefix is passed separately from the full text, and the colour
                    // follows the same flag order as the badge background.
                    emojiSplitTextView.setWrappedText(s,text,name,Color.parseColor(if (item.isAnchor) "#9F6EF6" else if (item.isManager) "#F06577" else if (item.isCustomServer) "#23A4FF" else if (item.isAssistant) "#cfb6fa" else if (item.isSelf) "#1FCDC9" else "#FFA800"))
                    // Role 3 can manage only when the viewer is the room's member (App.userId
                    // equals memberUid) and the message has no role flag. Roles 1, 2 and 5 can
                    // manage any message except manager, customer-service or assistant ones, so
                    // anchor messages are included for them. Any other role gets no dialog.
                    helper.itemView.setOnClickListener {
                        //按当前角色判断能否管理这条消息
                        if ((App.userId==memberUid&&ChatRoomState.userRole()==3&&!item.isManager&&!item.isCustomServer&&!item.isAnchor&&!item.isAssistant)||(ChatRoomState.userRole()==1&&!item.isCustomServer&&!item.isManager&&!item.isAssistant)||(ChatRoomState.userRole()==2&&!item.isManager&&!item.isCustomServer&&!item.isAssistant)||(ChatRoomState.userRole()==5&&!item.isManager&&!item.isCustomServer&&!item.isAssistant))MessageActionDialog(requireContext())
                                .setTitle(if (TextUtils.isEmpty(item.nickname))item.from_name else item.nickname)
                                .setOnItemClickListener {
                                    when (it.id) {
                                        R.id.tvForbidden ->{
                                            // Muting asks for confirmation first. This title
                                            // prefers from_name and falls back to nickname only
                                            // when from_name is null, the reverse of the dialog
                                            // title above.
                                            DeleteFriendsDialog(requireContext())
                                                .setTitleAndButton("是否禁言：${if (item.from_name==null)item.nickname else item.from_name}","确定")
                                                .setOnConfirmListener {
                                                    // Muting targets the sender uid, not the single
                                                    // message.
                                                    requestForbid(item.from)
                                                }
                                                .show()
                                        }
                                        R.id.tvDelete ->requestDeleteMsg(item)
                                    }
                                }
                                .show()
                    }
                }

            }
        }
        mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter=adapter
        // Loads here only if enterRoom ran before the view existed; otherwise enterRoom does its
        // own load.
        if (!roomId.isNullOrEmpty()&&!ChatRoomState.isClosed()) loadMessages(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteMsgEvent(event: RoomMsgDeleteEvent) {
        // Only events for the current room are handled, and only the first message with a matching
        // mid is removed.
        if (event.msg.room_id==roomId){
            try {
                mData.firstMatch { event.msg.mid==it.mid }?.let {
                    mData.remove(it)
                    adapter.notifyDataSetChanged()
                }
            }catch (_:Exception){}
        }
    }
    @SuppressLint("SetTextI18n")
    fun enterRoom(id: String, uid: String, name: String){
        // Calling again with the same room id does nothing, so no reload or reset happens.
        if (roomId!=id){
            roomId=id
            memberUid=uid
            page = 1
            roomName=name
            try {
                // If the view is not created yet, only the fields are stored, and initData
                // performs the first load later.
                if (mView!=null){
                    mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility=View.GONE
                    mView!!.findViewById<MarqueeTextView>(R.id.tvNotice).text=name+"的直播间,传播任何广告诈骗、敏感词汇等信息的，封号处理。"
                    page = 1
                    if (!ChatRoomState.isClosed()) loadMessages(0)
                }
            }catch (_:Exception){}
        }
    }
    fun onVisibilityChanged(isVisible: Boolean,temp:Int) {
        try {
            // The 50ms delay lets the list lay out before jumping to the newest message. The
            // new-message badge is hidden only when the fragment is both visible and resumed.
            if (mView!=null)mView!!.findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                mView!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                if (isVisible&&isResumed)  mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility= View.GONE
            },50)
        }catch (_:Exception){}
    }
    override fun initListeners() {
        // Toggles the selected state, mirrors it into joinHintOn and saves it under the per-user
        // prefs key that initView reads back.
        mView!!.findViewById<ImageView>(R.id.joinHint).setOnClickListener {
            mView!!.findViewById<ImageView>(R.id.joinHint).isSelected=!mView!!.findViewById<ImageView>(R.id.joinHint).isSelected
            joinHintOn=mView!!.findViewById<ImageView>(R.id.joinHint).isSelected
            PrefsUtil.putBoolean(activity, "roomChatJoinHint${App.userId}",mView!!.findViewById<ImageView>(R.id.joinHint).isSelected)
            showToast(if (mView!!.findViewById<ImageView>(R.id.joinHint).isSelected) "入场通知已关闭" else "入场通知已开启")
        }
        mView!!.findViewById<TextView>(R.id.tvSend).setOnClickListener {
            if (!ChatRoomState.isClosed()){
                if (!LoginCheckKt.checkLogin(requireContext(), true))return@setOnClickListener
                // Sends only when the login check passes and MediaHelper.isEditTextInvalid does
                // not reject the input.
                if (!MediaHelper.isEditTextInvalid(mView!!.findViewById<EnterSendEditText>(R.id.etContent),0)) sendMsg()
                return@setOnClickListener
            }
            showToast("聊天室暂未开放")
        }
        mView!!.findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(object :RecyclerView.OnItemTouchListener{
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Any touch-down on the list hides the keyboard. Returning false keeps scrolling
                // and item clicks working.
                if (e.action==MotionEvent.ACTION_DOWN)hideSoftInput()
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }

        })
        // With the reversed layout, pulling loads the next older page. When the room is closed,
        // the spinner is just stopped, so page is not advanced.
        mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            if (!ChatRoomState.isClosed()) {
                page += 1
                loadMessages(0)
            } else {
                mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing=false
            }

        }
        mView!!.findViewById<EnterSendEditText>(R.id.etContent).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND&&!TextUtils.isEmpty(mView!!.findViewById<EnterSendEditText>(R.id.etContent).text.toString().trim())) {
              if (!ChatRoomState.isClosed()){
                  if (!LoginCheckKt.checkLogin(requireContext(), true))return@setOnEditorActionListener true
                  sendMsg()
                  return@setOnEditorActionListener true
              }
                showToast("聊天室暂未开放")
                return@setOnEditorActionListener true
            }
            false
        }
        mView!!.findViewById<TextView>(R.id.tvNewMsg).setOnClickListener {
            mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility=View.GONE
            mView!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        }
        mView!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Once scrolling settles with position 0 or 1 fully visible, the newest messages
                // are on screen, so the badge is cleared.
                if (newState==RecyclerView.SCROLL_STATE_IDLE&&(mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()<=1){
                    mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility=View.GONE
                }
            }
        })
        mView!!.findViewById<EnterSendEditText>(R.id.etContent).addTextChangedListener(object :SimpleTextWatcher(){

            override fun afterTextChanged(s: Editable?) {
                try {
                    // The send button's selected state follows whether the text is non-empty,
                    // whitespace included.
                    mView!!.findViewById<TextView>(R.id.tvSend).isSelected=s!!.isNotEmpty()
                }catch (_:Exception){}
            }
        })
    }

    override fun initView() {
        // reverseLayout puts position 0 at the bottom and stackFromEnd keeps short lists anchored
        // there, which is why newest messages are inserted at index 0.
        mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager= LinearLayoutManager(activity,RecyclerView.VERTICAL,true).also {
            it.stackFromEnd=true
            it.reverseLayout=true
        }
        joinHintOn=PrefsUtil.getBoolean(activity, "roomChatJoinHint${App.userId}", false)
        mView!!.findViewById<ImageView>(R.id.joinHint).isSelected=joinHintOn
        // With the per-user enter-to-send preference, the keyboard shows a send action and plain
        // text input, which the editor-action listener handles.
        if (PrefsUtil.getBoolean(activity, "enterSendMsg${App.userId}", false)){
            mView!!.findViewById<EnterSendEditText>(R.id.etContent).imeOptions=EditorInfo.IME_ACTION_SEND//聊天室输入框点击 发送消息
            mView!!.findViewById<EnterSendEditText>(R.id.etContent).inputType= InputType.TYPE_CLASS_TEXT
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initData.
        EventBus.getDefault().unregister(this)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomEvent(event: RoomMessageEvent) {
        // Push room ids carry a "room-" prefix; for example, roomId 42 matches only "room-42".
        if (!ChatRoomState.isClosed()&&event.msg.roomId=="room-$roomId"){
            if (!joinHintOn||event.msg.content_type!="system"){
                mData.add(0,event.msg.markAnchor(memberUid).markRoles(manageList,serviceList,assistantList))
                val linearLayoutManager=mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
                // If the user has scrolled away from the newest message and there are at least 3
                // items, the insert happens in place and the badge appears. Otherwise the list
                // refreshes and jumps to the newest message; with 2 or fewer items it always
                // jumps.
                if (linearLayoutManager.findFirstVisibleItemPosition()!=0&&mData.size>=3){
                    adapter.notifyItemInserted(0)
                    mView!!.findViewById<TextView>(R.id.tvNewMsg).visibility=View.VISIBLE
                }else{
                    adapter.notifyDataSetChanged()
                    mView!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                }
            }
        }
    }
    /**
     * loadType 1 fetches newer messages than those shown; loadType 0 fetches history for the
     * current page, with page 1 replacing the whole list.
     */
    private fun loadMessages(loadType:Int){
        when(loadType){
            1->{//获取刚进去的最新数据
                // mid is empty when the list is empty; otherwise getMid supplies the newest text
                // message's mid for the type=up request of up to 50 items.
                HttpHelper.getInActivity(activity,"get_room_msg/$roomId?limit=50&mid=${if (mData.size==0)"" else getMid()}&type=up",ChatRoomData::class.java,object :ResponseCallback{
                    override fun onError(obj: Any?) {
                    }

                    override fun onSuccess(obj: Any?) {
                        mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing=false
                        (obj as ChatRoomData).run {
                            try {
                                // The role lists are read inside try because data may be null; on
                                // failure the previous lists stay in place.
                                manageList=this.data.manage
                                serviceList=this.data.service
                                assistantList=this.data.assistant
                            }catch (_:Exception){

                            }
                            if (code==200&&this.data!=null){
                                // Each item is inserted at index 0, so the response order is
                                // reversed. For example, [a, b, c] ends with c at position 0, the
                                // bottom.
                                this.data.data.forEach {
                                    mData.add(0,it.markAnchor(memberUid).markRoles(manageList,serviceList,assistantList))
                                }
                                adapter.notifyDataSetChanged()
                                mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                            }
                        }
                    }

                })
            }
            0->{//刷新
                HttpHelper.getInActivity(activity,"get_room_msg/$roomId?limit=20&type=down&page=$page",ChatRoomData::class.java,object :ResponseCallback{
                    override fun onError(obj: Any?) {
                        // Rolling page back means the next pull retries the same page instead of
                        // skipping it.
                        if (page>1) page-=1
                        mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing=false
                    }
                    override fun onSuccess(obj: Any?) {
                        mView!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing=false
                        (obj as ChatRoomData).run {
                            // A non-200 code or missing data on a later page rolls page back the
                            // same way as a network error.
                            if ((code!=200||this.data==null)&&page>1) page-=1
                            try {
                                manageList=this.data.manage
                                serviceList=this.data.service
                                assistantList=this.data.assistant
                            }catch (_:Exception){

                            }
                            if (code==200&&this.data!=null){
                                // Page 1 replaces everything, for example after enterRoom switches
                                // rooms.
                                if (page==1){
                                    mData.clear()
                                    this.data.data.forEach {
                                        mData.add(0,it.markAnchor(memberUid).markRoles(manageList,serviceList,assistantList))
                                    }
                                    adapter.notifyDataSetChanged()
                                    mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                                    // A second scroll after 200ms keeps the view on the newest
                                    // message if items are laid out late.
                                    mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).postDelayed({
                                        mView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                                    },200)
                                }else{
                                    // Older pages are reversed and appended at the end, which the
                                    // reversed layout shows at the top. For example, an mData of
                                    // [c, b, a] plus a response [d, e, f] gives [c, b, a, f, e,
                                    // d].
                                    this.data.data.reverse()
                                    this.data.data.forEach {
                                        mData.add(it.markAnchor(memberUid).markRoles(manageList,serviceList,assistantList))
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                })
            }
        }
    }
    private fun sendMsg(){
        val text=mView!!.findViewById<EnterSendEditText>(R.id.etContent).text.toString()
        // The input is cleared before the request. On a non-200 code the server's desc is shown as
        // a toast, and the text is not restored.
        mView!!.findViewById<EnterSendEditText>(R.id.etContent).setText("")
        activity!!.sendRoomMessage(roomId, text) { code, msg_id, desc ->
            if (code!=200)showToast(desc)
        }
    }

    /**
     * 请求删除消息
     */
    private fun requestDeleteMsg(b:MsgBean){
        // Sends the message mid and this room's memberUid; the list changes only after the server
        // returns 200.
        HttpHelper.postInActivity(activity!!,"del_room_msg",
            FormBody.Builder().add("mid",b.mid).add("member_id",memberUid.toString())
                .build(),BaseResData::class.java,object :ResponseCallback{
                override fun onError(obj: Any?) {

                }

                override fun onSuccess(obj: Any?) {
                    if ((obj as BaseResData).code== 200){
                        // Removes the same bean instance that was clicked, and only after success.
                        mData.remove(b)
                        adapter.notifyDataSetChanged()
                    }
                }
            })
    }

    /**
     * 请求禁言用户
     */
    private fun requestForbid(b:String){
        // Posts the sender uid with memberUid. The server's msg is shown as a toast whatever the
        // code.
        HttpHelper.postInActivity(requireActivity(),"forbidden_speech",FormBody.Builder().add("uid",b).add("member_id",memberUid.toString()).build(),BaseResData::class.java,object : ResponseCallback{
            override fun onError(obj: Any?) {
            }

            override fun onSuccess(obj: Any?) {
                (obj as BaseResData).run {
                    if (code==200&& mData.isNotEmpty()){
                        // On success, every loaded message from the muted uid is removed, not just
                        // the one that was clicked.
                        mData.removeAll(mData.filter { it.from==b })
                        adapter.notifyDataSetChanged()
                    }
                    showToast(msg)
                }
            }

        })
    }
    /**
     * Scans from index 0, the newest message, for the first "txt"/"message" item and returns its
     * mid, or "" when there is none.
     */
    private fun getMid()=if (mData.isNotEmpty())mData.firstMatch { it.content_type== "txt"&&it.sub_type=="message"}?.mid?:"" else ""
    private fun hideSoftInput() {
        // Uses the input field's window token, so the keyboard is dismissed for this fragment's
        // editor.
        activity!!.getSystemService(Context.INPUT_METHOD_SERVICE).run {
            (this as InputMethodManager).hideSoftInputFromWindow( mView!!.findViewById<EnterSendEditText>(R.id.etContent).windowToken,0)
        }
    }
}
