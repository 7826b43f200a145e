package app.shared.common.listener

/**
 * State changes of an AudioPlayer.
 */
interface PlaybackListener {
    fun onPrepared()

    fun onCompletion()

    fun onStopped()

    fun onError(errorMsg: String) {}
}
