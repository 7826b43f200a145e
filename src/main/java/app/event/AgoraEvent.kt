package app.event

/**
 * Voice engine callback: eventType 0 joined, 1 uid left, 2 uid joined, 3 and 10 ended,
 * 4 elapsed seconds in value.
 */
class AgoraEvent(val eventType: Int, val uid: Int = 0, val value: Long = 0)
