/*
 * Forwards the danmaku cache's prepareDrawing callback to a held IDanmakuView by invalidating that
 * item there, while releaseResource does nothing.
 */
package app.live.adapter;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;

public class DelegatingItemCallback extends BaseCacheStuffer.Proxy {
    public IDanmakuView delegate;

    public DelegatingItemCallback(IDanmakuView delegate) {
        this.delegate = delegate;
    }

    @Override
    public void releaseResource(BaseDanmaku item) {
    }

    @Override
    public void prepareDrawing(BaseDanmaku item, boolean flag) {
        // The delegate field is public and may be null or replaced at any time; a null delegate
        // turns the callback into a no-op.
        if (this.delegate != null) {
            this.delegate.invalidateDanmaku(item, false);
        }

    }
}
