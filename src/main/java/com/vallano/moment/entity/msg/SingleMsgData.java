package com.vallano.moment.entity.msg;

import com.vallano.moment.entity.BaseResData;

/**
 * Response carrying one message (send, resend, group notice).
 */
public class SingleMsgData extends BaseResData {

    private MsgBean data;

    public MsgBean getData() {
        return data;
    }

    public void setData(MsgBean data) {
        this.data = data;
    }
}
