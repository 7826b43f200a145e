package app.base.common.tools

object FileTypes {
    /**
     * Extension of a file name or path, lower case and without the dot ("" when there is none).
     */
    @JvmStatic
    fun getSuffix(path: String): String {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot < 0) "" else name.substring(dot + 1).lowercase()
    }
}
