package app.event

import com.vallano.moment.entity.msg.MsgBean

/** A new message written locally (forward, call record, notice) for the open chat screen. */
class MsgEvent(val msgBean: MsgBean)
