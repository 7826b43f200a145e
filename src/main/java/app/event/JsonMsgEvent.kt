package app.event

/** A JSON array of mids removed during the sync. */
class JsonMsgEvent(val json: String)
