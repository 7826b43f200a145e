/*
 * Relays each received broadcast to the default EventBus as a fresh NetStateEvent, ignoring the
 * intent's action and extras.
 */
package com.vallano.moment.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.event.NetStateEvent;

import org.greenrobot.eventbus.EventBus;

public class NetBroadCast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetStateEvent());
    }
}
