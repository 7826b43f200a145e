package app.event

/** Live scores pushed by the socket: a JSON array of SocketScoreBean. */
class ScoreEvent(val json: String?)
