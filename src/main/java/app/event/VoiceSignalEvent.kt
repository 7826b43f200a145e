package app.event

/** A voice call signal ("accept_voice", "busy_voice", "user_leave_voice", ...) in scope "friend"/"group". */
class VoiceSignalEvent(val action: String?, val scope: String?, val userId: String?, val groupId: String?)
