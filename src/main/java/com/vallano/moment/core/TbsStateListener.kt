/*
 * Implements the X5 TbsListener download and install callbacks with empty bodies, so these events
 * are ignored.
 */
package com.vallano.moment.core

import com.tencent.smtt.sdk.TbsListener

class TbsStateListener : TbsListener {
    override fun onDownloadFinish(state: Int) {
    }

    override fun onInstallFinish(state: Int) {
    }

    override fun onDownloadProgress(progress: Int) {
    }
}
