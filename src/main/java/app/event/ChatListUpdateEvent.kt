package app.event

/** One conversation (type, id) got new messages during the sync. */
class ChatListUpdateEvent(val type: String?, val id: String?)
