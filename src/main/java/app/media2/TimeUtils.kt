package app.media2

object TimeUtils {
    /**
     * "Last online" text for seconds elapsed since then.
     */
    @JvmStatic
    fun formatElapsed(seconds: Long): String = when {
        seconds < 60 -> "刚刚在线"
        seconds < 3600 -> "${seconds / 60}分钟前在线"
        seconds < 86400 -> "${seconds / 3600}小时前在线"
        seconds < 86400 * 30 -> "${seconds / 86400}天前在线"
        else -> "30天前在线"
    }

    /**
     * True when both times (ms) fall in the same minute.
     */
    @JvmStatic
    fun isSameTimeWindow(ms1: Long, ms2: Long): Boolean = ms1 / 60000 == ms2 / 60000

    /**
     * Call duration: mm:ss, or HH:mm:ss from one hour on.
     */
    @JvmStatic
    fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }
}
