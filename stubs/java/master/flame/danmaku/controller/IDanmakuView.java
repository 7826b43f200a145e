// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which the registry does not serve: the
// view that draws the items.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public interface IDanmakuView {
    void invalidateDanmaku(BaseDanmaku item, boolean remeasure);
}
