package app.event

import com.vallano.moment.entity.msg.MsgBean

/** A group voice call started or ended (bean.to is the gid). */
class GroupVoiceEvent(val bean: MsgBean)
