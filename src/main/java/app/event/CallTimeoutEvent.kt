package app.event

/** An unanswered call timed out. */
class CallTimeoutEvent
