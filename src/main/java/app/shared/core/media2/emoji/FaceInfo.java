package app.shared.core.media2.emoji;

import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The emoji table: each code such as "[微笑]" maps to the asset path of its image, in picker
 * order. Decoded images are shared through drawableCache, keyed by asset path.
 */
public final class FaceInfo {

    public static final LinkedHashMap<String, String> staticFaceInfo = new LinkedHashMap<>();

    public static final HashMap<String, BitmapDrawable> drawableCache = new HashMap<>();

    static {
        staticFaceInfo.put("[微笑]", "emoji/weixiao.png");
        staticFaceInfo.put("[大笑]", "emoji/daxiao.png");
        staticFaceInfo.put("[哭]", "emoji/ku.png");
        staticFaceInfo.put("[生气]", "emoji/shengqi.png");
        staticFaceInfo.put("[爱心]", "emoji/aixin.png");
        staticFaceInfo.put("[点赞]", "emoji/dianzan.png");
        staticFaceInfo.put("[鼓掌]", "emoji/guzhang.png");
        staticFaceInfo.put("[握手]", "emoji/woshou.png");
        staticFaceInfo.put("[玫瑰]", "emoji/meigui.png");
        staticFaceInfo.put("[咖啡]", "emoji/kafei.png");
        staticFaceInfo.put("[再见]", "emoji/zaijian.png");
        staticFaceInfo.put("[疑问]", "emoji/yiwen.png");
        staticFaceInfo.put("[惊讶]", "emoji/jingya.png");
        staticFaceInfo.put("[害羞]", "emoji/haixiu.png");
        staticFaceInfo.put("[睡]", "emoji/shui.png");
        staticFaceInfo.put("[OK]", "emoji/ok.png");
    }

    private FaceInfo() {
    }
}
