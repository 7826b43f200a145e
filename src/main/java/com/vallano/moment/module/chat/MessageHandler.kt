/*
 * Subclass of RepeatTimer whose handleMessage override is empty, so delivered messages trigger
 * nothing.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.os.Message
import app.media2.RepeatTimer

@SuppressLint("HandlerLeak")
class MessageHandler : RepeatTimer() {
    override fun handleMessage(msg: Message) {
    }
}
