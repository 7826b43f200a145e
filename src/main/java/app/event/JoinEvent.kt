package app.event

/** Someone joined the group. */
class JoinEvent
