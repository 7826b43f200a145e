/*
 * Camera error listener whose two callbacks, general error and audio-permission error, both do
 * nothing.
 */
package com.vallano.moment.module.other;

import com.cjt2325.cameralibrary.listener.ErrorListener;

public final class RecordMediaActivity$ErrorListener implements ErrorListener {
    @Override
    public void onError() {
    }

    @Override
    public void AudioPermissionError() {
    }
}
