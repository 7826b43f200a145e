package app.event

/** The conversation list should reload. */
class RefreshEvent(val type: Int = 0)
