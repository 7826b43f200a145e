package app.event

/** A group (or friend) changed; subscribers reload when type is "group". */
class GroupEvent(val action: Int = 0, val id: String? = null, val type: String = "group")
