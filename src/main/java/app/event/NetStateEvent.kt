package app.event

/** The network state changed. */
class NetStateEvent
