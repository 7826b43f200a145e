package app.net

import com.alibaba.fastjson.JSON
import com.vallano.moment.entity.BaseResData
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Text for the user from what ResponseCallback.onError (or onSuccess) hands over: a raw body, a
 * message, an exception or a parsed BaseResData.
 */
object ResponseUtils {
    private const val TIMEOUT = "亲，您的手机网络不太顺畅喔~"
    private const val NETWORK_ERROR = "网络异常，请稍后重试"

    @JvmStatic
    fun getMessage(error: Any?): String {
        return when (error) {
            null -> NETWORK_ERROR
            is BaseResData -> error.msg ?: ""
            is SocketTimeoutException -> TIMEOUT
            is IOException -> NETWORK_ERROR
            is Throwable -> error.message ?: NETWORK_ERROR
            is String -> {
                if (error.isBlank()) return NETWORK_ERROR
                // A raw response body gives its msg; any other text is already the message.
                val body = try {
                    JSON.parseObject(error, BaseResData::class.java)
                } catch (e: Exception) {
                    null
                }
                if (body == null) error else body.msg?.takeIf { it.isNotEmpty() } ?: NETWORK_ERROR
            }
            else -> error.toString()
        }
    }
}
