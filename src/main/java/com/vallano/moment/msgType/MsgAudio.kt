/*
 * Builds the chat bubble for a voice message and ties it to a shared AudioPlayer. The constructor
 * styles the bubble by orientation: 0 gets the incoming look with an unread dot, any other value
 * gets the outgoing look. It restores the play icon from msgBean.isPlay and wires the click and
 * long-press handlers. A click on an unplayed incoming message first marks it played in the
 * database and posts an event. It then either toggles the player's current message or hands the
 * player over to this one. refreshPlayState lets the owner resync the view after isPlay changes
 * elsewhere.
 */
package com.vallano.moment.msgType

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialog.AdminOperatorDialog
import app.event.OperatorEvent
import app.listener.ChatActionListener
import app.media2.AudioPlayer
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.chat.getAudioCachePath
import app.net.UrlChecker
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.AdminBean
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.widget.BaseLayout
import com.vallano.moment.widget.PlayVoiceWaveView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.io.File

@SuppressLint("SetTextI18n")
class MsgAudio(
    context: Context,
    val msgBean: MsgBean,
    audioPlayer: AudioPlayer,
    allowRecall: Boolean = false,
    bean: AdminBean? = null
) : BaseLayout(context) {

    /**
     * Fixed ceiling in seconds for a voice message's length.
     */
    private val maxDurationSeconds = 60

    init {
        // Orientation 0 is the incoming side; the unread dot shows only while isVoicePlay is
        // false, and the retry icon is hidden.
        if(msgBean.orientation==0){
            findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.draw_audio_left_controller)
            findViewById<LinearLayout>(R.id.llContent).setBackgroundResource(R.drawable.shape_r_8_bubble_left)
            findViewById<PlayVoiceWaveView>(R.id.waveMsg).setColor(ContextCompat.getColor(context,R.color.color_blue_text))
            findViewById<TextView>(R.id.tvAudioLength).setTextColor(resources.getColor(R.color.color_blue_text))
            findViewById<ImageView>(R.id.ivDot).visibility = if(msgBean.isVoicePlay) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.ivAudioStatus).visibility=View.VISIBLE
            findViewById<ImageView>(R.id.ivRetry).visibility=View.GONE
        }else{
            findViewById<PlayVoiceWaveView>(R.id.waveMsg).setColor(Color.WHITE)
            findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.draw_audio_right_controller)
            findViewById<ImageView>(R.id.ivDot).visibility=View.GONE
            findViewById<LinearLayout>(R.id.llContent).setBackgroundResource(R.drawable.shape_r_8_bubble_right)
            findViewById<TextView>(R.id.tvAudioLength).setTextColor(resources.getColor(R.color.colorWhite))
            findViewById<ImageView>(R.id.ivAudioStatus).visibility=View.GONE
            findViewById<ImageView>(R.id.ivRetry).visibility = View.VISIBLE
        }

        // msgBean.isPlay survives view recreation, so a recycled bubble for the message now
        // playing comes back with the icon selected and the wave animating.
        if (msgBean.isPlay) {
            this.setPlayingState()
            startPlayingState()
        } else {
            setStoppedState()
        }

        try {
            // remark holds the duration text; a null remark shows "1", so a remark of "12" renders
            // as 12 followed by a quote mark.
            val str = msgBean.remark ?: "1"
            findViewById<TextView>(R.id.tvAudioLength).text =  "$str \""
        } catch (ex: Exception) {

        }

        findViewById<LinearLayout>(R.id.llContent).setOnClickListener { view ->
            if(msgBean.orientation==0 && !msgBean.isVoicePlay){
                findViewById<ImageView>(R.id.ivDot).visibility=View.GONE
                val dbDao = DbDao.getInstance(context.applicationContext)
                // The recent-chat row key is "friend" plus the sender for friend chats and "group"
                // plus the receiver otherwise, e.g. from "42" gives "friend42".
                val recentChatTableBean = dbDao.getRecentChatListTable(
                    if(msgBean.type == "friend"){
                        "friend" + msgBean.from
                    }else{
                        "group" + msgBean.to
                    }
                )
                // readAudio is cleared only when this message is still the latest one shown for
                // that chat row.
                if(recentChatTableBean != null && (msgBean.mid == recentChatTableBean.bean?.mid)){
                    recentChatTableBean.bean?.readAudio = false
                    DbDao.getInstance(context.applicationContext).updateRecentChatTable(recentChatTableBean)
                }
                EventBus.getDefault().post(OperatorEvent(15,msgBean.type+if(msgBean.type == "friend") msgBean.from else msgBean.to,mid=msgBean.mid,content=msgBean.content))
                msgBean.isVoicePlay = true
                // The database write runs on a coroutine off the click thread; the flag is already
                // set in memory, so the UI does not wait on it.
                GlobalScope.launch {
                    DbDao.getInstance(context.applicationContext).updateMsg(msgBean)
                }
            }

            // Compares with equals against the message the player currently holds; a match means
            // the tap toggles playback instead of switching messages.
            if (msgBean == audioPlayer.getCurrentBean()) {
                if (msgBean.isPlay) {
                    audioPlayer.stop()
                    resetState()
                } else {
                    // Resuming goes through prepare and setDataSource again, so playback restarts
                    // from the chosen source.
                    audioPlayer.prepare(msgBean)
                    // Source order: an existing local file, then the cache path for a network URL,
                    // then content used as given.
                    var dataSource = if (!TextUtils.isEmpty(msgBean.localAudioPath) && File(msgBean.localAudioPath).exists()) {
                        msgBean.localAudioPath
                    } else if (UrlChecker.isUrl(msgBean.content)) {  // 判断是否为网络URL
                        getAudioCachePath(msgBean.content)
                    } else {
                        msgBean.content
                    }
                    audioPlayer.setDataSource(dataSource)
                    // A per-user preference routes sound to the voice-call stream, which plays
                    // through the earpiece; otherwise the music stream is used.
                    if(PrefsUtil.getBoolean(context,"modelEar${App.userId}", false)){
                        audioPlayer.setStreamType(AudioManager.STREAM_VOICE_CALL)
                    }else{
                        audioPlayer.setStreamType(AudioManager.STREAM_MUSIC);
                    }
                    // Only the icon is selected here; the wave starts only through
                    // startPlayingState, e.g. when refreshPlayState sees isPlay true.
                    setPlayingState()
                }
                return@setOnClickListener
            }

            // Clears the flag on the previously playing message so its bubble shows stopped when
            // it is next refreshed.
            audioPlayer.getCurrentBean()?.isPlay = false
            audioPlayer.prepare(msgBean)
            var dataSource = if(!TextUtils.isEmpty(msgBean.localAudioPath) && File(msgBean.localAudioPath).exists()){
                msgBean.localAudioPath
            } else if (UrlChecker.isUrl(msgBean.content)) {  // 判断是否为网络URL
                getAudioCachePath(msgBean.content)
            } else {
                msgBean.content
            }
            audioPlayer.setDataSource(dataSource)
            if(PrefsUtil.getBoolean(context,"modelEar${App.userId}", false)){
                audioPlayer.setStreamType(AudioManager.STREAM_VOICE_CALL)
            }else{
                audioPlayer.setStreamType(AudioManager.STREAM_MUSIC)
            }
            setPlayingState()
        }
        findViewById<LinearLayout>(R.id.llContent).setOnLongClickListener { view ->
            AdminOperatorDialog(context).setMessage(1,msgBean.orientation,msgBean.timestamp,msgBean.content_type,allowRecall).setCanManage(bean?.isAdmin?:false).setOnOptionClickListener { v ->
                when (v.id) {
                    R.id.tvCollection -> (context as ChatActionListener).onCollect(msgBean)
                    R.id.tvDelete -> (context as ChatActionListener).onDelete(msgBean)
                    R.id.tvForward -> (context as ChatActionListener).onForward(msgBean)
                    R.id.tvWithdraw -> (context as ChatActionListener).onWithdraw(msgBean)
                    R.id.tvGroupSelected -> {
                        msgBean.isChecked = true
                        (context as ChatActionListener).onGroupSelect()
                    }
                    R.id.tvGroupDelete -> (context as ChatActionListener).onGroupDelete(msgBean)
                }
            }.show()
            // Returning true consumes the long press, so the click handler does not also fire.
            true
        }

    }

    private fun getAudioMinEdge(): Int {
        // Lower width bound for the bubble: 0.1875 of the screen, e.g. 1080 px wide gives 202 px.
        return (MediaHelper.getScreenWidth(context) * 0.1875f).toInt()
    }

    private fun getAudioMaxEdge(): Int {
        // Upper width bound: 0.6 of the screen, e.g. 1080 px gives 648 px.
        return (MediaHelper.getScreenWidth(context) * 0.6f).toInt()
    }

    override fun getLayoutId(): Int {
        return R.layout.msg_chat_audio
    }

    fun setPlayingState() {
        findViewById<ImageView>(R.id.ivPlay).isSelected=true
    }

    fun startPlayingState() {
        findViewById<ImageView>(R.id.ivPlay).isSelected=true
        findViewById<PlayVoiceWaveView>(R.id.waveMsg).setPlaying(true)
    }

    fun setStoppedState() {
        findViewById<ImageView>(R.id.ivPlay).isSelected=false
        findViewById<PlayVoiceWaveView>(R.id.waveMsg).setPlaying(false)
    }

    fun resetState() {
        setStoppedState()
    }

    /**
     * Call after isPlay changes elsewhere; a message that starts playing also loses its unread
     * dot.
     */
    fun refreshPlayState() {
        if (msgBean.isPlay) {
            startPlayingState()
            if (findViewById<ImageView>(R.id.ivDot).visibility != View.GONE) {
                findViewById<ImageView>(R.id.ivDot).visibility = View.GONE
            }
        } else {
            resetState()
        }
    }
}
