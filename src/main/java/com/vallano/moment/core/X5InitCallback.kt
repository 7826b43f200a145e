/*
 * Receives X5 pre-init callbacks from QbSdk.initX5Environment in App, and both handlers ignore
 * them.
 */
package com.vallano.moment.core

import com.tencent.smtt.sdk.QbSdk

class X5InitCallback : QbSdk.PreInitCallback {
    override fun onViewInitFinished(arg0: Boolean) {
        // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
    }

    override fun onCoreInitFinished() {}
}
