/*
 * Intercepts OkHttp requests whose URL contains UrlConfig.PORT, gathers their parameters into one
 * JSON object, encrypts it in RSA chunks and sends the result as a single rsa_str parameter. For
 * POST, the form fields are used, or the URL query when the body is not a form, and the body
 * becomes a form holding only rsa_str. GET keeps its query and appends rsa_str. Requests without
 * parameters, other methods and other URLs go through unchanged. encryptParams does the Base64
 * encoding and chunking, and encryptChunk passes each piece to RsaEncryptor with the key below.
 */
package app.net

import android.text.TextUtils
import android.util.Base64
import app.media2.crypto.RsaEncryptor
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.math.floor

class RsaRequestInterceptor : Interceptor {
    companion object{
        /**
         * Key text kept as bytes; encryptChunk turns it back into a String on every call.
         */
        @JvmField
        val publicKey = ("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAxja1AoQERGgldcXDkrVy\n" +
                "NwY/II4+U0HuQhzaN67/1bu68qHslkohLVqQGpqgYtzyl4u4pcPrFGZNRT8n7I8H\n" +
                "YzQ4AmXhXsqpWIEIakbEmcELucjdUer3UH3aeYkrvRDJwZgMLewHEB5Ih1ip0HU9\n" +
                "QXznWeVQtGRFGGioEmEhQH2PrEmbQH0BlRUcmGmesq7QZwZoEJTGsQpP2Qwswc3+\n" +
                "yR68GiJxw89HNorqjYY6ktu5nnFaiKjiwh9ED7XC9zuMAT6BRJQVtgRpxNRWpSSt\n" +
                "xKMSUD+3HFVio+LyOAIStPO37fJvfN5Uv+38ZvOujoCAhjEEDVQYDMIeS1jpN4BH\n" +
                "Cn9YM3tjsBjEMGYgDLDULmozwaE+gwnSFpC6NL9wfIvq0YPn6joZKcxxZaHYVU3G\n" +
                "wFTb4ZeCS9PPDyJ8fjBHUDTC/mmke24OSYKUBjD7jURTtjw8h4GowP9+kyIULwLe\n" +
                "xo3DPHVleS9+c4elJyggpSdWaJkCEIPlN/mHn7K/cstscOF084fdcvk0iigN+siG\n" +
                "s7sWvERkywLlLrzAYu0g02qQE1qX+e9FUeJsdYseWpUBbpE3BxSRs3DoqEwPZH75\n" +
                "Ry/D+aVwEbzME3OCoZxlnW9lCNHwEJR3SYFyJC/R5Tsz/XVGq0dNNuo6aNWGH+oT\n" +
                "L9o7YtUhjm0qV+ueLjy5kicCAwEAAQ==").toByteArray()
    }

    /**
     * Input is Base64-encoded, and the encoded text is cut into 501-character pieces that are
     * encrypted one by one into a JSON array. For example, 1200 characters give pieces 0–501 and
     * 501–1002 plus a 198-character tail. Base64.DEFAULT wraps lines with newlines, which count
     * toward the length. Empty input returns an empty string, not "[]". If encryption throws, the
     * array holds only the pieces finished before the failure.
     */
    fun encryptParams(str: String): String {
        if(str.isEmpty()){
            return str
        }
        val bytes = str.toByteArray()
        val base64 = Base64.encode(bytes,Base64.DEFAULT)
        val base64Str = String(base64)
        val array = JSONArray()
        var end = 0
        try {
            //每段的字节长度
            val block = 501
            //待加密字符串的总字节数
            val length = base64Str.length
            //分成多少段
            val count = floor((length.toFloat() / block.toFloat()).toDouble()).toInt()
            //分块进行加密
            for (i in 0 until count) {
                val chunk = base64Str.substring(block * i, block * (i + 1))
                array.add(encryptChunk(publicKey, chunk))
                end = block * (i + 1)
            }
            //待加密字符串总字节块是否是单元块整数倍,否则需要补充加密
            if (length % block > 0) {
                // end is where the last whole piece stopped, or 0 when the text is shorter than
                // 501 characters, so the tail starts right after the full pieces.
                array.add(encryptChunk(publicKey, base64Str.substring(end, length)))
            }
        } catch (e: java.lang.Exception) {
        }
        return array.toJSONString()
    }

    @Throws(
        UnsupportedEncodingException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Empty content is returned as is. Otherwise the content is encrypted with the key text, and
     * every slash in the ciphertext is escaped as backslash-slash. A null key throws, and
     * encryptParams catches that.
     */
    fun encryptChunk(keys: ByteArray?, content: String): String {
        if(content.isEmpty()){
            return content
        }
        var str = RsaEncryptor.encrypt(content,String(keys!!))
        try {
            str = str.replace("/","\\/")
        }catch (e:java.lang.Exception){}
        return str
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val urlStr = oldRequest.url.toString()
        if(urlStr.contains(UrlConfig.PORT)){
            val request: Request
            //添加新的参数
            val builder = FormBody.Builder()

            // Method names are compared ignoring case, so "POST" and "post" take the same branch.
            if(chain.request().method.equals("post",true)){
                val params = JSONObject()
                val body = chain.request().body
                body?.let {
                    // A form body supplies the parameters; for any other body type the URL query
                    // is used instead. A null body leaves params empty, so the request goes out
                    // unchanged.
                    if (body is FormBody) {
                        for (i in 0 until (body as FormBody).size) {
                            params[(body as FormBody).name(i)] = (body as FormBody).value(i)
                        }
                    } else if(!TextUtils.isEmpty(chain.request().url.query)){
                        for (i in chain.request().url.queryParameterNames.indices) {
                            params[chain.request().url.queryParameterName(i)] = chain.request().url.queryParameterValue(i)
                        }
                    }
                }
                //替换旧的参数
                if (params.isNotEmpty()) {
                    // The new body contains only rsa_str, so the original fields travel solely in
                    // encrypted form, while the URL is left as it was.
                    request = chain.request().newBuilder()
                        .post(builder.add("rsa_str",encryptParams(params.toJSONString())).build())
                        .build()
                } else {
                    request = chain.request()
                }
                return chain.proceed(request)
            } else if(chain.request().method.equals("get",true)){
                val params = JSONObject()
                // A repeated query name keeps only its last value, because each pass overwrites
                // the same JSON key.
                for (i in chain.request().url.queryParameterNames.indices) {
                    params[chain.request().url.queryParameterName(i)] = chain.request().url.queryParameterValue(i)
                }
                //替换旧的参数
                if (params.isEmpty()) {
                    request = chain.request()
                }else{
                    val str = params.toJSONString()

                    // The original query stays on the URL, and rsa_str is appended with its
                    // value percent-encoded.
                    request = chain.request().newBuilder()
                        .url(oldRequest.url.newBuilder().addQueryParameter("rsa_str",encryptParams(str)).build())
                        .build()
                }
                return chain.proceed(request)
            }
        }

        // Reached for URLs without UrlConfig.PORT and for methods other than GET and POST.
        return chain.proceed(chain.request())
    }

}
