package app.download

import app.net.UrlChecker
import app.net.UrlConfig
import app.push.ChatRoomState
import com.vallano.moment.entity.msg.MsgBean

/**
 * Full URL of a stored resource (avatar, image, video, voice, file, stream).
 * A relative path goes under the first media host (ChatRoomState qiniu_url_1, else
 * UrlConfig.ossUrl); the config's domain replacement applies to every http(s) URL; local paths
 * stay as they are.
 */
object AvatarUrlHelper {

    @JvmStatic
    fun buildUrl(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        if (UrlChecker.isUrl(path)) return replaceDomain(path)
        if (path.startsWith("/") || path.contains("://")) return path
        return replaceDomain(joinUrl(primaryHost(), path))
    }

    /**
     * The same resource on the second media host (qiniu_url_2), used after a 404; the URL itself
     * when there is no second host.
     */
    @JvmStatic
    fun getFallbackUrl(path: String?): String {
        val url = buildUrl(path)
        val host = primaryHost()
        val fallback = ChatRoomState.qiniuUrl2()
        if (fallback.isEmpty() || host.isEmpty() || !url.startsWith(host)) return url
        return joinUrl(fallback, url.substring(host.length))
    }

    /**
     * Makes the URLs of a received media message full.
     */
    @JvmStatic
    fun normalize(msg: MsgBean) {
        when (msg.content_type) {
            "img", "voice", "file" -> msg.content = buildUrl(msg.content)
            "video" -> {
                msg.content = buildUrl(msg.content)
                msg.remark = buildUrl(msg.remark)
            }
        }
    }

    private fun primaryHost(): String = ChatRoomState.qiniuUrl1().ifEmpty { UrlConfig.ossUrl ?: "" }

    private fun joinUrl(host: String, path: String): String = host.trimEnd('/') + "/" + path.trimStart('/')

    private fun replaceDomain(url: String): String {
        val from = ChatRoomState.originalDomain()
        val to = ChatRoomState.newDomain()
        if (ChatRoomState.isDomainReplace() && from.isNotEmpty() && to.isNotEmpty() && url.contains(from)) {
            return url.replace(from, to)
        }
        return url
    }
}
