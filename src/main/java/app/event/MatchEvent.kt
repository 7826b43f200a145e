package app.event

/** The match shown in a live room changed. */
class MatchEvent(val roomId: String?, val matchId: String?, val memberId: String?, val type: String?)
