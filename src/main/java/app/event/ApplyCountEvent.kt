package app.event

/** The friend-request count changed. */
class ApplyCountEvent
