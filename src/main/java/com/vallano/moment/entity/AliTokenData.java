/*
 * Response wrapper that adds one OssToken payload, held in data, to what BaseResData carries.
 */
package com.vallano.moment.entity;

public final class AliTokenData  extends BaseResData {

    private OssToken data;

    public final OssToken getData() {
        return data;
    }

    public final void setData(OssToken data) {
        this.data = data;
    }
}
