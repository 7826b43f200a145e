/*
 * Banner that shows a group notice message and stays hidden until one arrives. showNotice stores
 * the message in msg and fills the text. The confirm button and a tap on the banner both write
 * that message's id as the group's nearby notice in the local database and then hide the banner.
 * The tap also opens the notice details screen.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.db.DbDao;
import com.vallano.moment.db.GroupDetailsBean;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.group.GroupNoticeDetailsActivity;

import app.res.ResourceIds;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.anko.internals.AnkoInternals;

public final class GroupNoticeView extends BaseLayout {
    public MsgBean msg;

    public GroupNoticeView(Context context) {
        this(context, null, 0);
    }

    public GroupNoticeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupNoticeView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts hidden, so nothing shows before showNotice is called.
        this.setVisibility(GONE);
        ((TextView) findViewById(ResourceIds.tv_confirm)).setOnClickListener(view -> onNoticeDismissClick(this, context, view));
        setOnClickListener(view -> onNoticeClick(this, context, view));
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_group_notice_view;
    }

    public final void showNotice(MsgBean msgBean) {
        msg = msgBean;
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        ((TextView) findViewById(ResourceIds.tv_content)).setText(msgBean.getContent());
    }

    public static final void onNoticeDismissClick(GroupNoticeView noticeView, Context context, View it) {
        MsgBean msgBean = noticeView.msg;
        if (msgBean != null) {
            DbDao.Companion companion = DbDao.Companion;
            // The message's recipient is used as the group id. If no details row exists for it,
            // nothing is written, but the banner still hides.
            GroupDetailsBean groupDbDetails = companion.getInstance(context.getApplicationContext()).getGroupDetails(msgBean.getTo());
            if (groupDbDetails != null) {
                groupDbDetails.setNearbyNoticeMid(msgBean.getMid());
                companion.getInstance(context.getApplicationContext()).updateGroupDetails(groupDbDetails);
            }
        }
        // Hiding happens even when no message was ever shown.
        noticeView.setVisibility(GONE);
    }

    public static final void onNoticeClick(GroupNoticeView noticeView, Context context, View it) {

        MsgBean msgBean = noticeView.msg;
        // Without a stored message a tap does nothing and the banner stays visible.
        if (msgBean != null) {
            // The details screen receives the whole message under the "data" key before the
            // database is updated.
            AnkoInternals.internalStartActivity(context, GroupNoticeDetailsActivity.class, new Pair[]{TuplesKt.to("data", msgBean)});
            DbDao.Companion companion = DbDao.Companion;
            GroupDetailsBean groupDbDetails = companion.getInstance(context.getApplicationContext()).getGroupDetails(msgBean.getTo());
            if (groupDbDetails != null) {
                groupDbDetails.setNearbyNoticeMid(msgBean.getMid());
                companion.getInstance(context.getApplicationContext()).updateGroupDetails(groupDbDetails);
            }
            noticeView.setVisibility(GONE);
        }
    }
}
