package app.event

import com.vallano.moment.entity.msg.MsgBean

/** A live chat-room message received from the socket (msg.roomId is "room-<id>"). */
class RoomMessageEvent(val msg: MsgBean)
