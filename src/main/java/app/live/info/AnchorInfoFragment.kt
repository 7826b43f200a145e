/*
 * Fills the anchor info panel of a live room from a LiveDetailsBean: popularity, follow count,
 * avatar, name and a message button. The bean arrives through setLiveDetails or the liveDetails
 * field. Both updateViews and setLiveDetails render it, but setLiveDetails touches the views only
 * once the content view exists. The message button is hidden for the anchor's own uid, and also
 * depending on ChatRoomState's status flag. Tapping the button hands control to the hosting
 * LiveActivity.
 */
package app.live.info

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import app.res.ResourceIds
import app.download.AvatarUrlHelper
import app.media2.MediaHelper
import app.push.BaseFragment
import app.push.ChatRoomState
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.entity.live.LiveDetailsData
import com.vallano.moment.module.live.LiveActivity
import com.vallano.moment.widget.CustomRoundImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlin.random.Random

class AnchorInfoFragment : BaseFragment() {
    @JvmField
    var liveDetails: LiveDetailsData.LiveDetailsBean? = null

    override fun getLayoutId(): Int {
        return R.layout.frag_anchor_info
    }
    @SuppressLint("SetTextI18n")
    override fun updateViews() {
        if (liveDetails != null) {
            val popularityView = getContentView()!!.findViewById<TextView>(ResourceIds.tv_popularity)
            // Popularity falls back to a random whole number from 0 to 9999 when viewer is null or
            // empty; otherwise the viewer value goes through MediaHelper.formatCount.
            val renqi = if (TextUtils.isEmpty(liveDetails!!.viewer)) {
                (Random.nextDouble() * 10000).toInt()
            } else {
                MediaHelper.formatCount(liveDetails!!.viewer)
            }
            popularityView.setText("人气：$renqi")
            // The follow count is not read from the bean: each call picks a fresh random number
            // from 1000 to 8999.
            getContentView()!!.findViewById<TextView>(ResourceIds.tv_follow_count).setText("关注：${ Random.nextInt(8000) + 1000 }")
            // Hidden when the anchor's uid equals App.userId, visible otherwise; the flag check
            // below sets this same view again.
            getContentView()!!.findViewById<TextView>(ResourceIds.tv_message).setVisibility(if(liveDetails!!.uid == App.userId)  View.GONE else View.VISIBLE)
            // Loads the avatar as a bitmap from the URL built by AvatarUrlHelper, showing the
            // default avatar icon until it arrives.
            Glide.with(requireContext())
                .asBitmap()
                .load(AvatarUrlHelper.buildUrl(liveDetails!!.face))
                .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar))
                .into(getContentView()!!.findViewById<CustomRoundImageView>(ResourceIds.iv_anchor_avatar))
            val userName = liveDetails!!.username
            // Phone-number user names are shown with the middle four digits masked
            if (!TextUtils.isEmpty(userName) && userName.length == 11 && userName.matches("[1][3456789]\\d{9}".toRegex())) {
                // Replaces indices 3 to 6 with four asterisks, so 13800001111 becomes 138****1111;
                // names that fail the 11-digit pattern are shown unchanged.
                val finalStr = userName.replaceRange(3, 7, "****")
                getContentView()!!.findViewById<TextView>(ResourceIds.tv_anchor_name).setText(finalStr)
            } else {
                getContentView()!!.findViewById<TextView>(ResourceIds.tv_anchor_name).setText(userName)
            }
        }
        // This runs after the uid check above, so here the button is visible only when the chat
        // room is closed and the viewer is not the anchor.
        if (!ChatRoomState.isStatusFlag()) {
            // With no details loaded, liveDetails is null and the button stays visible here.
            getContentView()!!.findViewById<TextView>(ResourceIds.tv_message).visibility = if (liveDetails != null && liveDetails!!.uid == App.userId) View.GONE else View.VISIBLE
        } else {
            // Hidden for everyone, the anchor included, whenever the flag is set.
            getContentView()!!.findViewById<TextView>(ResourceIds.tv_message).visibility = View.GONE
        }
    }
    override fun setListeners() {
        // The tap requires the host activity to be a LiveActivity, since the cast throws
        // otherwise, and passes 3 to its select method.
        getContentView()!!.findViewById<TextView>(ResourceIds.tv_message).setOnClickListener {
            (activity as LiveActivity).select(3)
        }
    }
    /**
     * Left empty; the views are filled by updateViews and setLiveDetails instead.
     */
    override fun onLazyLoad() {

    }

    /**
     * Re-applies only the anchor-uid rule to the message button, ignoring the ChatRoomState flag;
     * with no details it does nothing.
     */
    fun refreshVisibility(){
        // Any exception, such as the one !! throws when there is no content view, is caught and
        // ignored, leaving the button as it was.
        try {
            if(liveDetails != null){
                getContentView()!!.findViewById<TextView>(ResourceIds.tv_message).setVisibility(if(liveDetails!!.uid == App.userId) View.GONE else View.VISIBLE)
            }
        }catch (e: Exception){

        }

    }

    /**
     * Stores the bean and, when the content view exists, renders the same fields as updateViews;
     * before that, only the field changes. Unlike updateViews, a null bean changes no view here.
     */
    @SuppressLint("SetTextI18n")
    fun setLiveDetails(details: LiveDetailsData.LiveDetailsBean?){
        liveDetails = details
        if(liveDetails != null && getContentView() != null){
            Glide.with(requireContext())
                .asBitmap()
                .load(AvatarUrlHelper.buildUrl(liveDetails!!.face))
                .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar))
                .into(getContentView()!!.findViewById<CustomRoundImageView>(ResourceIds.iv_anchor_avatar))
            val popularityView = getContentView()!!.findViewById<TextView>(ResourceIds.tv_popularity)
            val renqi = if (TextUtils.isEmpty(liveDetails!!.viewer)) {
                (Random.nextDouble() * 10000).toInt()
            } else {
                MediaHelper.formatCount(liveDetails!!.viewer)
            }
            popularityView.setText("人气：$renqi")
            // The uid rule is applied only when the flag is clear, so while the flag is set the
            // button keeps whatever state updateViews last gave it.
            if(!ChatRoomState.isStatusFlag()){
                getContentView()!!.findViewById<TextView>(ResourceIds.tv_message).setVisibility(if(liveDetails!!.uid == App.userId)  View.GONE else View.VISIBLE)
            }
            getContentView()!!.findViewById<TextView>(ResourceIds.tv_follow_count).setText("关注：${ Random.nextInt(8000) + 1000 }")
            val userName = liveDetails!!.username
            // Phone-number user names are shown with the middle four digits masked
            if (!TextUtils.isEmpty(userName) && userName.length == 11 && userName.matches("[1][3456789]\\d{9}".toRegex())) {
                val finalStr = userName.replaceRange(3, 7, "****")
                getContentView()!!.findViewById<TextView>(ResourceIds.tv_anchor_name).setText(finalStr)
            } else {
                getContentView()!!.findViewById<TextView>(ResourceIds.tv_anchor_name).setText(userName)
            }
        }
    }
}
