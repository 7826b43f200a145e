/*
 * Receives QbSdk core and view initialisation results and ignores both.
 */
package com.vallano.moment.module.login

import com.tencent.smtt.sdk.QbSdk

class TbsInitCallback : QbSdk.PreInitCallback {
    override fun onViewInitFinished(isCoreInitSuccess: Boolean) {}

    override fun onCoreInitFinished() {}
}
