/*
 * Shows the requests to join one group and lets the user accept or refuse each one. The group id
 * comes from the "gid" extra. initData builds the list adapter over mData and fetches the requests
 * with a GET to apply_list_group/<groupId>. Each row's Ignore and Agree buttons POST to
 * apply_refuse_group or apply_agree_group with the request's nid. On a 200 reply the bean's
 * operation is rewritten in place, a JoinEvent is posted on the default EventBus and the list is
 * redrawn. initListeners reads the adapter field, so initData must assign it first.
 */
package com.vallano.moment.module.chat.group

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.download.AvatarUrlHelper
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.FriendsRequestData
import app.event.JoinEvent
import com.vallano.moment.module.contact.UserDetailsActivity
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

class JoinGroupAgreeActivity : BaseAct() {
    private var groupId:String? = null
    /**
     * Created lazily and handed to the adapter as its backing list, so adding to it and then
     * calling notifyDataSetChanged is enough to show new rows.
     */
    private val mData:ArrayList<ExtUserBean> by lazy { ArrayList<ExtUserBean>() }
    fun getItems():ArrayList<ExtUserBean>{
        return mData
    }
    override fun getLayoutId(): Int = R.layout.activity_join_group



    override fun initData() {
        groupId = intent.getStringExtra("gid")
        adapter = object :ViewHolderAdapter<ExtUserBean>(this,R.layout.item_join_group,getItems()){
            override fun convert(helper: SparseViewHolder, bean: ExtUserBean?) {
                Glide.with(this@JoinGroupAgreeActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                    .into(helper.findImage(R.id.ivAvatar))

                helper.findText(R.id.tvName).text = bean.nickname
                // "not_operated" shows the Agree/Ignore pair and hides the status label, and any
                // other value does the reverse; for example, "agree" hides the buttons and shows
                // the added label.
                helper.findView(R.id.linear_Status).visibility =  if(bean.operation == "not_operated")View.VISIBLE else View.GONE
                helper.findText(R.id.tvStatus).visibility = if(bean.operation == "not_operated")View.GONE else View.VISIBLE
                // "agree" and "refuse" get their own labels, and every other value falls through
                // to the pending label.
                helper.findText(R.id.tvStatus).text = if (bean.operation =="agree")"已添加" else if (bean.operation == "refuse") "已拒绝" else "待处理"
                helper.findView(R.id.tvIgnore).setOnClickListener {
                    applyRefuse(bean)
                }

                helper.findView(R.id.tvAgree).setOnClickListener {
                    applyAgree(bean)
                }
            }


        }
        findViewById<RecyclerView>(R.id.rv).adapter = adapter

        // The first load always asks for page 0.
        loadApplyList(0)
    }

    private fun applyAgree(b: ExtUserBean) {
        // The loading overlay is shown before the request, and both callbacks hide it again.
        findViewById<TransLayout>(R.id.rootView).showLoading()
        HttpHelper.postInActivity(this,"apply_agree_group/${b.nid}",
        FormBody.Builder().build(),
        BaseResData::class.java,
        object :ResponseCallback{
            override fun onError(res: Any?) {
                showToast(ResponseUtils.getMessage(res))
                findViewById<TransLayout>(R.id.rootView).hideLoading()
            }

            override fun onSuccess(res: Any?) {
                findViewById<TransLayout>(R.id.rootView).hideLoading()
                res as BaseResData
                // Only code 200 changes the row; any other code leaves operation untouched and
                // shows the server's msg.
                if (res.code == 200){
                    EventBus.getDefault().post(JoinEvent())
                    // The bean is the same object the adapter holds, so a redraw is enough to show
                    // the new status without fetching the list again.
                    b.operation = "agree"
                    adapter.notifyDataSetChanged()
                }else{
                    showToast(res.msg)
                }
            }
        })
    }

    private fun applyRefuse(b:ExtUserBean) {
        findViewById<TransLayout>(R.id.rootView).showLoading()
        HttpHelper.postInActivity(this,"apply_refuse_group/${b.nid}",
            FormBody.Builder().build(),
            BaseResData::class.java,
            object :ResponseCallback{
                override fun onError(res: Any?) {
                    showToast(ResponseUtils.getMessage(res))
                    findViewById<TransLayout>(R.id.rootView).hideLoading()
                }

                override fun onSuccess(res: Any?) {
                    findViewById<TransLayout>(R.id.rootView).hideLoading()
                    res as BaseResData
                    if (res.code == 200){
                        EventBus.getDefault().post(JoinEvent())
                        b.operation = "refuse"
                        adapter.notifyDataSetChanged()
                    }else{
                        showToast(res.msg)
                    }
                }
            })
    }

    /**
     * This is assigned in initData, and any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    fun loadApplyList(page:Int){
        HttpHelper.getInActivity(this,
            "apply_list_group/${groupId}",
            FriendsRequestData::class.java,
            object :ResponseCallback{
                override fun onError(res: Any?) {

                }

                override fun onSuccess(res: Any?) {
                    res as FriendsRequestData
                    // Results are appended to whatever mData already holds; nothing clears it
                    // first.
                    if (res.data!=null){
                        getItems().addAll(res.data)
                        adapter.notifyDataSetChanged()
                    }

                    // The empty view is shown only when no rows exist after the reply, which
                    // includes a reply whose data is null.
                    if (getItems().size==0){
                        findViewById<TransLayout>(R.id.rootView).showEmpty()
                    }

                }

            })

    }


    override fun initViews() {
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(this)
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // The position indexes straight into mData, and the uid at that position is sent to
        // UserDetailsActivity together with type 1.
        adapter.setOnItemClickListener { _, i ->
            AnkoInternals.internalStartActivity(this@JoinGroupAgreeActivity, UserDetailsActivity::class.java, arrayOf("uid" to getItems()[i].uid,"type" to 1))
        }
    }


}
