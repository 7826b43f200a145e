/*
 * Floating mini player for a live stream that can reopen the full live screen or close itself. The
 * constructor configures the embedded video player once, sending a referer header with each
 * request. setData stores the room identity that the open and close handlers later read, and
 * setUrl starts playback. Closing hides the floating window, destroys it and posts a room
 * subscription event, while detaching from the window releases the player.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.vallano.moment.R;
import com.vallano.moment.entity.live.TVUser;
import com.vallano.moment.module.live.LiveActivity;

import app.res.ResourceIds;
import app.download.AvatarUrlHelper;
import app.event.RoomSubscribeEvent;
import app.net.UrlConfig;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;

import com.yhao.floatwindow.FloatWindow;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public final class FloatPlayerView extends BaseLayout {
    public String liveId;
    public String liveType;
    public TVUser tvUser;
    /**
     * Request headers handed to the player builder, filled in the constructor before the builder
     * is applied.
     */
    public HashMap<String, String> headers = new HashMap();
    public final GSYVideoOptionBuilder playerBuilder;

    public FloatPlayerView(Context context) {
        this(context, null, 0);
    }

    public FloatPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatPlayerView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headers.put("referer", UrlConfig.liveUrl);
        HashMap<String, String> map = headers;

        playerBuilder = new GSYVideoOptionBuilder().setMapHeadData(map);
        // The builder is applied to the player view found in this layout, so that view must exist
        // by the time the superclass constructor returns.
        playerBuilder.build((FloatingVideo) findViewById(ResourceIds.gsy_video_player));


        this.setClipChildren(false);
        this.setOnClickListener(view -> onOpenLiveClick(context, this, view));
        ((ImageView) findViewById(ResourceIds.iv_close)).setOnClickListener(view -> onCloseClick(this, view));


    }

    public final void setData(TVUser tvUser, String liveId, String liveType) {
        this.tvUser = tvUser;
        this.liveId = liveId;
        this.liveType = liveType;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_float_player;
    }

    /**
     * Uses the application context with NEW_TASK, which Android requires when starting an activity
     * from outside an activity. The extras hold whatever setData stored, so they are null if it
     * was never called.
     */
    public static final void onOpenLiveClick(Context context, FloatPlayerView playerView, View it) {
        context.getApplicationContext().startActivity(
                new Intent(context.getApplicationContext(), LiveActivity.class)
                        .putExtra("id", playerView.liveId)
                        .putExtra("type", playerView.liveType)
                        .putExtra("data", playerView.tvUser)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        );
    }

    public static final void onCloseClick(FloatPlayerView playerView, View it) {
        try {
            // The window is hidden and destroyed only when it exists and is showing; a window that
            // is not showing is left in place.
            if (FloatWindow.get("float_window_video") != null) {
                if (FloatWindow.get("float_window_video").isShowing()) {
                    FloatWindow.get("float_window_video").hide();
                    FloatWindow.destroy("float_window_video");
                }
            }
            EventBus eventBus = EventBus.getDefault();
            String[] rooms = new String[1];
            TVUser user = playerView.tvUser;
            // With no user, string concatenation yields the room name "room-null".
            rooms[0] = "room-" + (user == null ? null : user.getRoomid());
            eventBus.post(new RoomSubscribeEvent(rooms, 1));
        } catch (Exception e) {

        }
    }


    /**
     * The url passes through AvatarUrlHelper.buildUrl before setUp, which gets no caching during
     * play and an empty title; startPlayLogic then begins playback.
     */
    public final void setUrl(String url) {
        int playerId = ResourceIds.gsy_video_player;
        ((FloatingVideo) findViewById(playerId)).setUp(AvatarUrlHelper.buildUrl(url), false, "");
        ((FloatingVideo) findViewById(playerId)).startPlayLogic();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((FloatingVideo) findViewById(ResourceIds.gsy_video_player)).release();
    }
}
