package app.event

/** The user's nickname in a group changed. */
class GroupRemarkEvent(val gid: String?, val remark: String?)
