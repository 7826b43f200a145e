// Stand-in for casting a stream to a screen device (DLNA); no such device exists here, so every
// search and play reports failure through the callback.
package lib.base.app.media2.screen;

import android.content.Context;

public class ScreenDevice {
    private PlayStateCallback callback;

    public ScreenDevice(Context context) {
    }

    public void setCallback(PlayStateCallback callback) {
        this.callback = callback;
    }

    public void search(String url) {
        fail();
    }

    public void play(String url) {
        fail();
    }

    public void stop() {
    }

    private void fail() {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
