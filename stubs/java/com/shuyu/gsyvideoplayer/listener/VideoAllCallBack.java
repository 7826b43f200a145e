// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which the registry does not serve and
// whose native players (ijk/exo) cannot run here. The playback events the stand-in player reports.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);

    void onPlayError(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);
}
