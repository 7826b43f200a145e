/*
 * Computes a file's MD5 by streaming it in 8 KB chunks, without loading the whole file.
 */
package app.media2

import java.io.File
import java.security.MessageDigest

object FileHelper {
    /**
     * MD5 of the file's bytes as 32 lower-case hex digits.
     */
    @JvmStatic
    fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // %02x pads every byte to two digits, for example 10 gives 0a and -1 gives ff.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
