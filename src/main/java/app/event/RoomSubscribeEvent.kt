package app.event

/** Subscribe to (0), leave (1) or re-subscribe (2) real-time channels such as "group-<gid>", "room-<id>". */
class RoomSubscribeEvent(val rooms: Array<String>, val action: Int)
