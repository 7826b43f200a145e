package app.event

/** A group was renamed. */
class GroupInfoEvent(val gid: String, val groupName: String)
