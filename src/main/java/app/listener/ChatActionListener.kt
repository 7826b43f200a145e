package app.listener

import com.vallano.moment.entity.msg.MsgBean

/**
 * Actions a message row hands to the screen that hosts it; the row casts its context to this.
 */
interface ChatActionListener {
    fun onDelete(msgBean: MsgBean)

    /** Recall one's own message (or, for a group admin, any message). */
    fun onWithdraw(msgBean: MsgBean?)

    fun onForward(msgBean: MsgBean?)

    fun onCollect(msgBean: MsgBean?)

    /** Enter multi-select; the pressed message is already checked. */
    fun onGroupSelect()

    /** Delete a group message for everyone. */
    fun onGroupDelete(msgBean: MsgBean?)

    /** Tap on a picture (type 1) or a video (type 2). */
    fun onMediaClick(msgBean: MsgBean?, type: Int)

    fun showToast(msg: String?)
}
