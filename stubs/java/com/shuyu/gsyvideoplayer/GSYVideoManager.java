// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which the registry does not serve and
// whose native players (ijk/exo) cannot run here. The one player that is playing at a time, with its
// play tag and position, and the full-screen lookups.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

public class GSYVideoManager {
    private static GSYVideoManager instance;

    private Context context;
    private GSYVideoView current;
    private int playPosition = -22;
    private String playTag = "";

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public String getPlayTag() {
        return playTag;
    }

    /** The player now playing; any other player that was is reset. */
    public void setCurrent(GSYVideoView player) {
        GSYVideoView old = current;
        current = player;
        if (player != null) {
            playPosition = player.getPlayPosition();
            playTag = player.getPlayTag();
        }
        if (old != null && old != player) {
            old.onVideoReset();
        }
    }

    public GSYVideoView getCurrent() {
        return current;
    }

    /** Stops the current player and forgets it. */
    public void releaseMediaPlayer() {
        GSYVideoView old = current;
        current = null;
        playPosition = -22;
        playTag = "";
        if (old != null) {
            old.onVideoReset();
        }
    }

    public static void onPause() {
        GSYVideoView player = instance().current;
        if (player != null) {
            player.onVideoPause();
        }
    }

    public static void onResume(boolean seek) {
        GSYVideoView player = instance().current;
        if (player != null) {
            player.onVideoResume(seek);
        }
    }

    public static void releaseAllVideos() {
        instance().releaseMediaPlayer();
    }

    /** Leaves full screen if the activity shows a full-screen player; true if it did. */
    public static boolean backFromWindowFull(Context context) {
        View full = fullView(CommonUtil.scanForActivity(context));
        if (full instanceof GSYBaseVideoPlayer) {
            ((GSYBaseVideoPlayer) full).exitFullscreen();
            return true;
        }
        return false;
    }

    public static boolean isFullState(Activity activity) {
        return fullView(activity) != null;
    }

    private static View fullView(Activity activity) {
        if (activity == null) {
            return null;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content == null ? null : content.findViewById(GSYBaseVideoPlayer.FULLSCREEN_ID);
    }
}
