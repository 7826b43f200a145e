package app.media2

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeUtil {
    companion object {
        /**
         * The day of ms as yyyy-MM-dd; it names downloaded APKs (so the path can be rebuilt the
         * same day) and groups media by day.
         */
        @JvmStatic
        fun formatTime(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))

        /**
         * Start of the local day that holds ms, in ms.
         */
        @JvmStatic
        fun toDayStamp(ms: Long): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = ms
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }
    }
}
