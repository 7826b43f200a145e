// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which the registry does not serve: one
// bullet-comment item. Drawing is not rebuilt here.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
}
