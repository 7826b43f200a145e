package app.event

/** Update download progress: type 1 progress, 2 done (path, md5), 3 failed. */
class DownloadEvent(
    val type: Int,
    val progress: Float = 0f,
    val path: String? = null,
    val md5: String? = null
)
