package app.event

/** A collected message changed: type 0 deleted, 1 content edited. */
class MsgDeleteEvent(val type: Int, val mid: String?, val content: String? = null)
