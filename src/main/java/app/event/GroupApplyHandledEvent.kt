package app.event

/** A group join request was handled. */
class GroupApplyHandledEvent
