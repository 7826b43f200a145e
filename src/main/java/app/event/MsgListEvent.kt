package app.event

import com.vallano.moment.entity.msg.MsgBean

/** A batch of messages written locally to one chat (id, type "friend"/"group"). */
class MsgListEvent(val list: List<MsgBean>, val id: String?, val type: String?)
