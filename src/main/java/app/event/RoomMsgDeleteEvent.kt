package app.event

import com.vallano.moment.entity.msg.MsgBean

/** A live chat-room message removed (msg.room_id, msg.mid). */
class RoomMsgDeleteEvent(val msg: MsgBean)
