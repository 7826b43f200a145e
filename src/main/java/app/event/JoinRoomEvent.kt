package app.event

/** Join one real-time channel ("group-<gid>", "room-<id>"). */
class JoinRoomEvent(val room: String)
