package app.event

/** A friend went online (status 1) or offline. */
class UserOfflineEvent(val uid: String?, val status: Int)
