/*
 * Displays a system-style notification line in a chat by putting msgBean's content into
 * tvNotifyText of the msg_chat_notify layout. It has no click or long-press handlers.
 */
package com.vallano.moment.msgType;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallano.moment.R;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.widget.BaseLayout;

public final class MsgNotify extends BaseLayout {
    public final MsgBean msgBean;

    public MsgNotify(@NonNull Context context, @NonNull MsgBean msgBean) {
        // The one-argument super call inflates the layout before findViewById runs below.
        super(context);

        this.msgBean = msgBean;
        ((TextView) findViewById(R.id.tvNotifyText)).setText(msgBean.getContent());
    }

    public MsgBean getMsgBean() {
        return msgBean;
    }

    @Override
    public int getLayoutId() {
        return R.layout.msg_chat_notify;
    }
}
