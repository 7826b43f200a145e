/*
 * Plays one voice message at a time. Each play() releases the old MediaPlayer and prepares a new
 * one asynchronously. Preparing starts playback and sets currentMsg.isPlay. Completion, stop and
 * errors each release the player and clear that flag, then tell the listener. Set the source with
 * setDataSource or play(url), then start it with play() or a stream type.
 */
package app.media2

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import app.shared.common.listener.PlaybackListener
import com.vallano.moment.entity.msg.MsgBean

/**
 * Plays one voice message at a time. The source and the stream are kept after stop, so setting a
 * new stream type (speaker or earpiece) plays the same source again on that stream.
 */
class AudioPlayer(private val context: Context) {
    private var player: MediaPlayer? = null
    private var dataSource: String? = null
    private var streamType = AudioManager.STREAM_MUSIC
    private var currentMsg: MsgBean? = null
    private var listener: PlaybackListener? = null

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    /** Stops whatever plays and makes msg the current message. */
    fun prepare(msg: MsgBean) {
        // Stops only a live player, so onStopped fires only when something was playing.
        if (player != null) stop()
        currentMsg = msg
    }

    fun getCurrentBean(): MsgBean? = currentMsg

    fun getCurrentMsg(): MsgBean? = currentMsg

    fun setCurrentMsg(msg: MsgBean?) {
        currentMsg = msg
    }

    fun setDataSource(path: String?) {
        dataSource = path
    }

    /** Selects the stream and (re)starts the current source on it. */
    fun setStreamType(type: Int) {
        streamType = type
        // With no source set, nothing plays.
        play()
    }

    fun play(type: Int) = setStreamType(type)

    fun play(url: String?) {
        dataSource = url
        play()
    }

    fun play() {
        // A null source returns without releasing the player that is playing.
        val path = dataSource ?: return
        release()
        try {
            val mp = MediaPlayer()
            player = mp
            // The stream type has to be set before prepareAsync to take effect.
            @Suppress("DEPRECATION")
            mp.setAudioStreamType(streamType)
            mp.setDataSource(path)
            mp.setOnPreparedListener {
                // Starts here because prepareAsync returns before the player is ready.
                it.start()
                currentMsg?.isPlay = true
                listener?.onPrepared()
            }
            mp.setOnCompletionListener {
                release()
                currentMsg?.isPlay = false
                listener?.onCompletion()
            }
            mp.setOnErrorListener { _, what, extra ->
                fail("$what/$extra")
                // Returning true marks the error as handled, so the completion listener does not
                // also run.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            // setDataSource failures, such as a bad path, are reported like playback errors.
            fail(e.message ?: "")
        }
    }

    fun stop() {
        // Read before release, which clears player.
        val wasActive = player != null
        release()
        currentMsg?.isPlay = false
        if (wasActive) listener?.onStopped()
    }

    fun isPlaying(): Boolean = try {
        // isPlaying throws IllegalStateException in some player states, and this counts that as
        // not playing.
        player?.isPlaying ?: false
    } catch (e: IllegalStateException) {
        false
    }

    fun getAudioManager(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun fail(msg: String) {
        release()
        currentMsg?.isPlay = false
        listener?.onError(msg)
    }

    private fun release() {
        player?.let {
            try {
                // stop is illegal in some states; release still runs.
                it.stop()
            } catch (_: IllegalStateException) {
            }
            it.release()
        }
        player = null
    }
}
