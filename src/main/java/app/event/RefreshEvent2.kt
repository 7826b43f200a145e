package app.event

/** The live list should reload. */
class RefreshEvent2
