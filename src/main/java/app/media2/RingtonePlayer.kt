/*
 * Plays one looping call sound from the app assets through a single MediaPlayer held in the
 * companion field. playRingtone first stops and releases any earlier player, so a new call
 * replaces the old sound, and stopPlayer tears the player down and clears the field.
 */
package app.media2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

class RingtonePlayer{
    companion object{
        var player: MediaPlayer?=null
        fun playRingtone(context: Context){
            try {
                stopPlayer()

                player = MediaPlayer()//创建一个MediaPlayer
                player?.setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                // Speakerphone is a device-wide audio setting, and nothing in this class switches
                // it back off.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                //设置扬声器播放
                audioManager.isSpeakerphoneOn = true

                val afd = context.assets.openFd("call_voice.mp3")
                // The asset descriptor is closed once setDataSource returns, which MediaPlayer
                // allows because it keeps its own reference to the data.
                afd.use { player?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
                player?.isLooping=true
                player?.prepare()//准备播放
                player?.start()
            }catch (e :java.lang.Exception){
                // A failure while opening the asset or preparing releases the half-built player,
                // so the field does not keep it.
                stopPlayer()
            }
        }

        fun stopPlayer(){
            try {
                player?.apply {
                    // stop throws when the player never reached a prepared or started state, so it
                    // is caught on its own to let reset and release still run.
                    try {
                        stop()
                    } catch (e: Exception) {
                    }
                    reset()
                    release()
                    // Inside apply this assigns the companion field, so later calls see no player.
                    player = null
                }
            }catch (e :Exception){
            }
        }
    }
}
