/*
 * Wraps the app's chat-related server calls, floating windows and small helpers as Kotlin
 * extension and top-level functions. Most network helpers build an OkHttp form, post it through
 * HttpHelper with BaseResData as the response type, and turn the result into a (code, message)
 * callback. Failures use -1 as the code, except postForm, which uses 500. The two floating-window
 * builders share a pattern: after each drag animation, the window's Y is clamped so it stays on
 * screen. createMsg and the voice-cache helpers build local message data and cache paths.
 */
package app.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.text.TextUtils
import android.view.animation.LinearInterpolator
import app.download.AvatarUrlHelper
import app.media2.MediaHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.net.UrlChecker
import com.vallano.moment.entity.AliTokenData
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.OssToken
import com.vallano.moment.entity.live.TVUser
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.VoiceCallActivity
import com.vallano.moment.net.download.DownVoiceProxy
import com.vallano.moment.widget.FloatCallView
import com.vallano.moment.widget.FloatPlayerView
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.PermissionListener
import com.yhao.floatwindow.ViewStateListener
import java.io.File
import java.io.IOException
import okhttp3.FormBody

/**
 * Fetches an upload token and copies the caller's uid, mid, contentType, type, remark and verify
 * onto it before handing it over. The action gets null for a non-200 code, a request error or an
 * exception inside the try block, so callers must handle null.
 */
fun Context.requestOssToken(uid: String, mid: String, contentType: String, type: String, remark: String?, verify: String?, action: (OssToken?) -> Unit) {
    HttpHelper.getAsync(this, "ali/token", AliTokenData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
            data as AliTokenData
            try {
                data.apply {
                    if (this.code == 200) {
                        this.data?.uid = uid
                        this.data?.contentType = contentType
                        this.data?.type = type
                        this.data?.mid = mid
                        this.data?.remark = remark
                        this.data?.verify = verify
                        action(this.data)
                    } else
                        action(null)
                }
            } catch (e: Exception) {
                action(null)
            }

        }

        override fun onError(msg: Any?) {
            action(null)
        }
    })
}

/**
 * Same token request tied to an Activity through getInActivity, but the token is passed on as
 * returned, with no caller fields filled in.
 */
fun Activity.requestOssToken(action: (OssToken?) -> Unit) {
    HttpHelper.getInActivity(this, "ali/token", AliTokenData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
            data as AliTokenData
            try {
                data.apply {
                    if (this.code == 200) {
                        action(this.data)
                    } else
                        action(null)
                }
            } catch (e: Exception) {
                action(null)
            }

        }

        override fun onError(msg: Any?) {
            action(null)
        }
    })
}

/**
 * Starts a background download only when content is a URL and no file with the same name is in
 * .cache/audio yet. getAudioCachePath builds the same path, so the two must keep the same
 * directory and name rule. Any exception is swallowed.
 */
fun MsgBean.downloadVoiceIfMissing() {
    try {
        if (!UrlChecker.isUrl(content)) {
            return
        }
        val name = MediaHelper.getFileName(content)
        val cache = File(MediaHelper.getAppDir(".cache/audio"), name)
        if (!cache.exists()) {
            DownVoiceProxy.downProxy.startDownload(AvatarUrlHelper.buildUrl(content))
        }
    } catch (e: Exception) {
    }
}

fun Context.showFloatPlayer(user: TVUser?, liveId: String?, headUrl: String?) {
    val applicationContext = this.applicationContext
    val locationView = FloatPlayerView(applicationContext)
    locationView.setData(user, liveId, headUrl)
    // user and its url must be non-null, or this throws NullPointerException before any window is
    // built.
    locationView.setUrl(user?.url!!)
    // Every lookup in onMoveAnimEnd() uses this same key string, so they must stay identical.
    FloatWindow.with(applicationContext).setTag("float_window_video")
            .setView(locationView)
            .setWidth(0, 0.8f)
            .setHeight(0, 0.47F)
            .setX(0, 0.1f)
            .setY(1, 0.1f)
            .setMoveType(3, 0, 0)
            .setMoveStyle(320, LinearInterpolator())
            .setViewStateListener(object : ViewStateListener {
                override fun onShow() {
                }

                override fun onHide() {
                }

                override fun onMoveAnimStart() {
                }

                // Clamps the window's Y to between 0 and screen height minus 0.47 times screen
                // width, which is the height set above. For example, on a 1080x1920 screen,
                // 0.47*1080 = 507.6, so a Y of 1500 is moved to (1920 - 507.6).toInt() = 1412. A
                // negative Y is reset to 0, and the second check is skipped.
                override fun onMoveAnimEnd() {
                    try {
                        if (FloatWindow.get("float_window_video").getY() < 0) {
                            FloatWindow.get("float_window_video").updateY(0)
                            return
                        }

                        if (FloatWindow.get("float_window_video").getY() > MediaHelper.getScreenHeight(this@showFloatPlayer) - 0.47f * MediaHelper.getScreenWidth(this@showFloatPlayer)) {
                            FloatWindow.get("float_window_video").updateY((MediaHelper.getScreenHeight(this@showFloatPlayer) - 0.47f * MediaHelper.getScreenWidth(this@showFloatPlayer)).toInt())
                        }

                    } catch (e: Exception) {

                    }
                }

                override fun onBackToDesktop() {
                }

                override fun onPositionUpdate(x: Int, y: Int) {
                }

                override fun onDismiss() {
                }
            })
            .setFilter(true, Activity::class.java)
            .setDesktopShow(true)
            .build()
}

/**
 * Shows an untagged call bubble that is 0.2 of the screen width wide and 121dp tall. Its position
 * starts at the screen's midpoint.
 */
fun showFloatCall(context: Context, gid: String?, time: Long) {

    val locationView = FloatCallView(context)
    locationView.showCall(gid, time)
    FloatWindow.with(context).setView(locationView)
            .setWidth(0, 0.2f).setHeight(MediaHelper.dpToPx(context, 121f).toInt())
            .setX(0, 0.5f).setY(1, 0.5f)
            .setMoveType(3, 0, 0)
            .setMoveStyle(320, LinearInterpolator())
            .setViewStateListener(object : ViewStateListener {
                override fun onShow() {

                }

                override fun onHide() {

                }

                override fun onMoveAnimStart() {

                }

                override fun onMoveAnimEnd() {
                    try {

                        // This window has no key, so onMoveAnimEnd() reads through FloatWindow.get()
                        // instead of FloatWindow.get(tag).
                        if (FloatWindow.get().getY() < 0) {
                            FloatWindow.get().updateY(0)
                            return
                        }

                        // The bottom limit is the screen height minus the 121dp window height. For
                        // example, at a density of 3, 121dp is 363px, so on a 1920px screen a Y
                        // above 1557 is set back to 1557.
                        if (FloatWindow.get().getY() > MediaHelper.getScreenHeight(context) - MediaHelper.dpToPx(context, 121f).toInt()) {
                            FloatWindow.get().updateY((MediaHelper.getScreenHeight(context) - MediaHelper.dpToPx(context, 121f)).toInt())
                        }

                    } catch (e: Exception) {
                    }
                }

                override fun onBackToDesktop() {

                }

                override fun onPositionUpdate(x: Int, y: Int) {

                }

                override fun onDismiss() {

                }
            })
            .setPermissionListener(object : PermissionListener {
                override fun onSuccess() {

                }

                // If the overlay permission is refused, the full VoiceCallActivity opens instead
                // of the bubble.
                override fun onFail() {
                    context.startActivity(Intent(context, VoiceCallActivity::class.java))
                }
            })
            .setFilter(true, Activity::class.java).setDesktopShow(true).build()
}

/**
 * Returns the first element for which function is true, or null if none matches or the list is
 * empty. For example, listOf(3, 8, 9).firstMatch { it > 5 } gives 8. Being inline, the return
 * inside forEach leaves firstMatch itself.
 */
inline fun <T> List<T>.firstMatch(function: (T) -> Boolean): T? {
    if (this.size == 0) return null
    this.forEach {
        if (function(it)) {
            return it
        }
    }
    return null
}

/**
 * Returns the cache file path that downloadVoiceIfMissing checks, without checking whether the
 * file exists.
 */
fun getAudioCachePath(path: String): String {

    val sd = MediaHelper.getAppDir(".cache/audio")
    return File(sd, MediaHelper.getFileName(path)).absolutePath
}

/**
 * Tests whether id is a whole element of a bracketed, comma-separated list with no spaces. For
 * "[12,3]", id "3" matches ",3]", but id "1" matches none of the four forms, because every form
 * needs a delimiter on both sides. A null id is tested as the text "null".
 */
fun String.containsId(id: String?): Boolean {
    return contains(",$id,") || contains(",$id]") || contains("[$id,") || contains("[$id]")
}

/**
 * Fire-and-forget: the group id goes into the URL path, and both the result and any error are
 * ignored.
 */
fun Context.deleteGroupMessage(groupId: String, mid: String) {
    HttpHelper.postAsync(this, "del_msg_group/" + groupId, FormBody.Builder()
            .add("mid", mid)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
        }

        override fun onError(msg: Any?) {
        }
    })
}


fun markMessageRead(context: Context, uid: String?, mid: String?) {
    // Sends nothing if either id is null.
    if (uid == null || mid == null) return
    HttpHelper.postAsync(context, "read_msg", FormBody.Builder()
            .add("uid", uid)
            .add("mid", mid)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
        }

        override fun onError(msg: Any?) {
        }

    })
}

/**
 * Treats the string as an image file path and maps its EXIF orientation to clockwise degrees.
 * Normal, mirrored or missing orientations give 0. An IOException also gives 0, but other
 * exceptions still propagate.
 */
fun String.readExifRotation(): Int {

    var rotation = 0
    try {
        val exif = ExifInterface(this)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return rotation
}

/**
 * Reports the server's code and message. On a request error, the callback runs with -1 only when
 * msg is non-null, so a null error produces no callback at all.
 */
fun Context.pushVoiceEvent(id: String, event: String, type: Int, function: (Int, String) -> Unit) {
    HttpHelper.postAsync(this, "push_voice_event", FormBody.Builder()
            .add("id", id)
            .add("type", type.toString())
            .add("event", event)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onError(msg: Any?) {
            if (msg != null)
                function(-1, msg.toString())
        }

        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {
                function(this.code, this.msg)
            }
        }
    })
}

/**
 * Sends the same request and callback rules as pushVoiceEvent.
 */
fun Context.pushVoiceEventWithCallback(id: String, event: String, type: Int, function: (Int, String) -> Unit) {
    HttpHelper.postAsync(this, "push_voice_event", FormBody.Builder()
            .add("id", id)
            .add("type", type.toString())
            .add("event", event)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onError(msg: Any?) {
            if (msg != null)
                function(-1, msg.toString())
        }

        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {
                function(this.code, this.msg)
            }
        }
    })
}

/**
 * Posts a voice-room leave (type "del") for gid. uid is sent only when it is neither null nor
 * empty, so the default call leaves it out. Results are ignored.
 */
fun Context.leaveGroupVoice(id: String, uid: String? = null) {
    HttpHelper.postAsync(this, "group_voice_in", FormBody.Builder()
            .add("type", "del")
            .add("gid", id).apply {
                if (!TextUtils.isEmpty(uid)) {
                    add("uid", uid!!)
                }
            }
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onError(msg: Any?) {
        }

        override fun onSuccess(data: Any?) {

        }
    })
}

/**
 * Posts a voice-room join (type "add") for gid. Results are ignored.
 */
fun Context.joinGroupVoice(id: String) {
    HttpHelper.postAsync(this, "group_voice_in", FormBody.Builder()
            .add("type", "add")
            .add("gid", id)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {

        }

        override fun onError(msg: Any?) {

        }
    })
}


/**
 * The callback gets the server's code and message, or -1 with the text from ResponseUtils if the
 * request fails.
 */
fun Activity.setSuperAdmin(uid: String, gid: String, function: (Int, String?) -> Unit) {
    HttpHelper.postInActivity(this, "set_super", FormBody.Builder()
            .add("uid", uid)
            .add("gid", gid)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {
                function(this.code, this.msg)
            }
        }

        override fun onError(msg: Any?) {
            function(-1, ResponseUtils.getMessage(msg))
        }
    })
}

/**
 * Mirrors setSuperAdmin against the cancel_super endpoint, with the same callback codes.
 */
fun Activity.cancelSuper(uid: String, gid: String, function: (Int, String?) -> Unit) {
    HttpHelper.postInActivity(this, "cancel_super", FormBody.Builder()
            .add("uid", uid)
            .add("gid", gid)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {

                function(this.code, this.msg)
            }
        }

        override fun onError(msg: Any?) {
            function(-1, ResponseUtils.getMessage(msg))
        }
    })
}

/**
 * The callback order here is (message, code), the reverse of the other helpers. On code 200, the
 * message is chosen by time: 0 gives the cancel-success text, and any other value gives the
 * muted-success text. Other codes pass the server message through, and errors give -1.
 */
fun Activity.setUserForbidden(gid: String, userId: String, time: Int, action: (String, Int) -> Unit) {
    HttpHelper.postInActivity(this, "forbidden_user", FormBody.Builder()
            .add("gid", gid)
            .add("uid", userId)
            .add("time", time.toString())
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onError(msg: Any?) {
            action(ResponseUtils.getMessage(msg), -1)
        }

        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {

                if (this.code == 200) {
                    action(if (time == 0) "禁言取消成功" else "该用户已被禁言成功", 200)
                } else
                    action(this.msg, this.code)
            }
        }
    })
}


/**
 * members is sent as a single string, unchanged. On code 200, the callback gets a fixed success
 * text in place of the server message.
 */
fun Activity.deleteGroupMembers(gid: String, members: String, action: (Int, String) -> Unit) {
    HttpHelper.postInActivity(this, "del_member_group", FormBody.Builder()
            .add("members", members)
            .add("gid", gid)
            .build(), BaseResData::class.java, object : ResponseCallback {
        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {
                if (this.code == 200)
                    action(this.code, "操作成功")
                else
                    action(this.code, this.msg)
            }
        }

        override fun onError(msg: Any?) {
            action(-1, ResponseUtils.getMessage(msg))
        }
    })
}

/**
 * Posts any form to url. Request errors are reported with code 500, not -1, so callers cannot tell
 * them apart from a server-returned 500.
 */
fun Activity.postForm(url: String, formBody: FormBody, action: (Int, String) -> Unit) {
    HttpHelper.postInActivity(this, url, formBody, BaseResData::class.java, object : ResponseCallback {
        override fun onError(msg: Any?) {
            action(500, ResponseUtils.getMessage(msg))
        }

        override fun onSuccess(data: Any?) {
            (data as BaseResData).apply {

                action(this.code, this.msg)
            }
        }

    })
}

/**
 * createMsg indexes into this array by position, so reordering it changes the content type of
 * every created message.
 */
private val localMsgTypes = arrayOf("txt", "img", "voice", "video", "file", "call")

/**
 * Builds a local 1:1 message to [to] (type index into txt, img, voice, video, file, call), sent by
 * the current side (orientation 1) now; [init] fills the rest.
 */
fun createMsg(type: Int, content: String, to: String, init: (MsgBean) -> Unit = {}): MsgBean {
    val msg = MsgBean()
    // The id is the recipient plus the current millisecond, so two messages to the same recipient
    // within one millisecond get the same mid.
    msg.mid = to + System.currentTimeMillis()
    msg.type = "friend"
    msg.to = to
    msg.content = content
    // type must be 0 to 5, or this throws ArrayIndexOutOfBoundsException. For example, 2 gives
    // "voice".
    msg.content_type = localMsgTypes[type]
    msg.orientation = 1
    // The timestamp is in seconds, unlike the milliseconds used in mid.
    msg.timestamp = (System.currentTimeMillis() / 1000).toInt()
    // init runs last, so it can override any default set above.
    init(msg)
    return msg
}

/**
 * Ends the group call record of [gid]: the voice-room leave with no uid.
 */
fun Context.endCallRecord(gid: String) {
    leaveGroupVoice(gid)
}
