/*
 * Receives TBS download, install and progress callbacks and does nothing with them.
 */
package com.vallano.moment.module.login

import com.tencent.smtt.sdk.TbsListener

class TbsDownloadListener : TbsListener {
    override fun onDownloadFinish(code: Int) {}

    override fun onInstallFinish(code: Int) {}

    override fun onDownloadProgress(percent: Int) {}
}
