/*
 * Shows a floating call badge with the caller's avatar and a running call timer, and tapping it
 * returns to the voice call screen. showCall loads the avatar and starts the timer. From then on,
 * updateTimeTask and updateCallTime keep reposting each other once a second on the view's handler.
 * The startTime field holds the call start in epoch milliseconds and is shared by both methods.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.module.chat.VoiceCallActivity;

import app.res.ResourceIds;
import app.download.AvatarUrlHelper;
import app.media2.TimeUtils;

import com.bumptech.glide.Glide;

public final class FloatCallView extends BaseLayout {
    public long startTime;

    public FloatCallView(Context context) {
        this(context, null, 0);
    }

    public FloatCallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatCallView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(view -> onCallViewClick(context, view));
    }

    public static final void onCallViewClick(Context context, View view) {
        // NEW_TASK lets the activity start from a context that may not be an activity; SINGLE_TOP
        // reuses the call screen if it is already on top.
        context.startActivity(new Intent(context, VoiceCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }


    @Override
    public int getLayoutId() {
        return R.layout.layout_float_call_view;
    }

    public final void showCall(String mid, long startTime) {
        if (mid != null) {
            Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(mid)).into((CustomRoundImageView) findViewById(ResourceIds.iv_avatar));
        }
        // A start time of zero or less leaves the timer label untouched and schedules no updates,
        // while the avatar still loads when mid is given.
        if (startTime > 0) {
            this.startTime = startTime;
            ((TextView) findViewById(ResourceIds.tv_time)).setText(TimeUtils.formatDuration((int)
                    ((System.currentTimeMillis() - startTime) / 1000)));
            postDelayed(updateTimeTask, 1000);
        }
    }

    public final Runnable updateTimeTask = () -> updateCallTime(null);

    public final void updateCallTime(Long startTime) {
        // Null keeps the stored start time, which is what the posted task passes. Elapsed seconds
        // use integer division, so a start 65,400 ms ago shows 65 seconds.
        if (startTime != null) {
            this.startTime = startTime.longValue();
        }
        ((TextView) findViewById(ResourceIds.tv_time)).setText(TimeUtils.formatDuration((int) ((System
                .currentTimeMillis() - this.startTime) / 1000)));

        postDelayed(updateTimeTask, 1000);
    }
}
