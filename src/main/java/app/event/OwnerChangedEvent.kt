package app.event

/** A group's owner was changed. */
class OwnerChangedEvent
