package app.event

import com.vallano.moment.entity.msg.MsgBean

/** A chat message received from the socket. */
class MessageEvent(val msg: MsgBean)
