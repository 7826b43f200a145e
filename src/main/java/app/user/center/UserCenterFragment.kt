/*
 * Shows the signed-in user's profile page: avatar, nickname, username and signature, plus entries
 * that open the settings and profile screens. initView first shows a once-per-user guide overlay
 * and renders the copy cached under userCache, then requests fresh data. Each successful response
 * overwrites that cache, the screen, and the role and storage settings in ChatRoomState. EventBus
 * login and user-info events trigger the same request; registration happens in initView and
 * removal in onDestroy.
 */
package app.user.center

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.res.ResourceIds
import app.download.AvatarUrlHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import app.push.BaseFragment
import app.push.ChatRoomState
import app.event.LoginEvent
import app.event.UserInfoEvent
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.UserInfoData
import com.vallano.moment.module.chat.ShowPicActivity
import com.vallano.moment.module.user.userInfo.AttentionActivity
import com.vallano.moment.module.user.userInfo.ChatSettingActivity
import com.vallano.moment.module.user.userInfo.CollectionActivity
import com.vallano.moment.module.user.userInfo.FloatingActivity
import com.vallano.moment.module.user.userInfo.OtherSetActivity
import com.vallano.moment.module.user.userInfo.SetNotifyActivity
import com.vallano.moment.module.user.userInfo.UserInfoActivity
import com.vallano.moment.module.user.userInfo.UserQrCodeActivity
import com.vallano.moment.module.user.userInfo.secrecy.SecrecyActivity
import com.vallano.moment.widget.GuideHomeUser
import com.vallano.moment.widget.ViewMoreGroupView
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals

class UserCenterFragment : BaseFragment() {


    override fun getLayoutId(): Int {
        return R.layout.frag_user
    }
    /**
     * Holds the latest profile from the cache or the server; click handlers that need it do
     * nothing while it is null.
     */
    @JvmField
    var userInfo: ExtUserBean? = null

    override fun initView() {
        // The flag key includes App.userId, so each user sees the guide once on this device; the
        // QR icon stays hidden until the guide is closed.
        if(!PrefsUtil.getBoolean(activity, "guideUser1"+App.userId,false)){
            view!!.findViewById<ImageView>(ResourceIds.iv_qr_code).visibility = View.GONE
            // The user guide, once per user: closing it records the flag and shows the QR icon.
            val root = requireActivity().window.decorView as ViewGroup
            val guide = GuideHomeUser(requireActivity())
            guide.setOnClickListener {
                root.removeView(guide)
                PrefsUtil.putBoolean(activity, "guideUser1" + App.userId, true)
                showGuideHint()
            }
            // -1 by -1 is MATCH_PARENT in both directions, so the guide covers the whole window
            // above the fragment.
            root.addView(guide, FrameLayout.LayoutParams(-1, -1))
        }
        // Registered here and unregistered in onDestroy; the two subscriber methods below receive
        // events only in between.
        EventBus.getDefault().register(this)
        // The cached profile renders at once, before the network result, so the screen is filled
        // even when the request fails.
        userInfo = PreferenceHelper.getObject(activity,"userCache",ExtUserBean::class.java)
        userInfo?.let {
            renderUserInfo(it)
            DbDao.getInstance(activity!!.applicationContext).queryUserFromAllTable(it.uid,it.avatar,it.nickname)
        }
        loadUserInfo(0)
    }

    /**
     * Fetches the profile from get_user; on failure nothing changes and the cached data stays on
     * screen.
     */
    fun loadUserInfo(type: Int){
        HttpHelper.getInActivity(activity,"get_user", UserInfoData::class.java, object : ResponseCallback{
            override fun onError(result: Any?) {

            }

            override fun onSuccess(result: Any?) {
                val data = result as UserInfoData
                if(data.code == 200){
                    // Caches before rendering, so the next initView starts from this response.
                    PreferenceHelper.putObject(activity,"userCache",data.data);
                    userInfo = data.data
                    renderUserInfo(data.data)
                    // For example, role 2 with is_assistant 1 is stored as 5, role 2 with
                    // is_assistant 0 stays 2, and any other role is stored unchanged. Any
                    // exception from these setters is ignored, after the cache and the screen have
                    // already been updated.
                    try {
                        // Assistants with role 2 are stored as role 5
                        ChatRoomState.setRole(if(data.data.role == 2 && data.data.is_assistant != 0) 5 else data.data.role)
                        ChatRoomState.setCountryType(data.data.country_type)
                        // Empty storage URLs are skipped, keeping whatever ChatRoomState already
                        // holds.
                        if(!TextUtils.isEmpty(data.data.qiniu_url_1))
                        ChatRoomState.setQiniuUrl1(data.data.qiniu_url_1)
                        if(!TextUtils.isEmpty(data.data.qiniu_url_2))
                        ChatRoomState.setQiniuUrl2(data.data.qiniu_url_2)
                    }catch (e: Exception){}
                }
            }

        })
    }

    /**
     * Writes the profile into the header views; the username gets the 007号： prefix, so 12345 shows
     * as 007号：12345, and the avatar has no placeholder. requireContext and view!! throw if this
     * runs while the fragment has no context or view.
     */
    @SuppressLint("SetTextI18n")
    fun renderUserInfo(it: ExtUserBean){
        Glide.with(requireContext())
            .asBitmap()
            .load(AvatarUrlHelper.buildUrl(it.avatar))
            .into(view!!.findViewById<ImageView>(ResourceIds.iv_avatar))
        view!!.findViewById<TextView>(ResourceIds.tv_nickname).setText(it.nickname)
        view!!.findViewById<TextView>(ResourceIds.tv_username).setText("007号："+it.username)
        view!!.findViewById<TextView>(ResourceIds.tv_sign).setText(it.sign)
    }

    /**
     * Most entries just open a screen with no extras; both the header layout and item_user_info
     * open UserInfoActivity.
     */
    override fun bindClickListeners() {
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_user_info).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), UserInfoActivity::class.java, emptyArray())
        }
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_other_setting).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), OtherSetActivity::class.java, emptyArray())
        }
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_chat_setting).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), ChatSettingActivity::class.java, emptyArray())
        }
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_notify_setting).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), SetNotifyActivity::class.java, emptyArray())
        }
        view!!.findViewById<ImageView>(ResourceIds.iv_avatar).setOnClickListener {
            if(userInfo != null) {
                // Opens the avatar with its value as the "path" extra and fades the new screen in
                // with act_enter_alpha.
                AnkoInternals.internalStartActivity(requireActivity(), ShowPicActivity::class.java, arrayOf("path" to userInfo!!.avatar))
                activity!!.overridePendingTransition(R.anim.act_enter_alpha, 0);
            }
        }
        view!!.findViewById<ImageView>(ResourceIds.iv_qr_code).setOnClickListener {
            if(userInfo != null)
                // Passes the user's uid as the "uid" extra.
                AnkoInternals.internalStartActivity(requireActivity(), UserQrCodeActivity::class.java, arrayOf("uid" to userInfo!!.uid))
        }
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_attention).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), AttentionActivity::class.java, emptyArray())
        }

        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_collection).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), CollectionActivity::class.java, emptyArray())
        }
        view!!.findViewById<TextView>(ResourceIds.tv_copy).setOnClickListener {
            if(userInfo != null){
                // Copies the username as plain text, without the 007号 prefix, then shows a toast.
                val clipBoard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val myClip = ClipData.newPlainText("Label",userInfo!!.username)
                clipBoard.setPrimaryClip(myClip)
                showToast("复制成功")
            }
        }
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_secrecy).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), SecrecyActivity::class.java, emptyArray())
        }
        view!!.findViewById<RelativeLayout>(ResourceIds.layout_user_header).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), UserInfoActivity::class.java, emptyArray())
        }
        view!!.findViewById<ViewMoreGroupView>(ResourceIds.item_floating).setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FloatingActivity::class.java, emptyArray())
        }
    }
    override fun onResumeHook() {

    }

    fun showGuideHint() {
        // Brings back the QR icon that initView hid while the guide was open.
        view!!.findViewById<ImageView>(ResourceIds.iv_qr_code).visibility = View.VISIBLE
    }

    fun onCountChanged(i: Int) {

    }

    /**
     * Delivered on the main thread; only events with isLoggedIn set reload the profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent){
        if(event.isLoggedIn)
        loadUserInfo(0);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any UserInfoEvent reloads the profile from the server, whatever it carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateInfo(event: UserInfoEvent){
        loadUserInfo(0)
    }
}
