/*
 * Shows a video message as a cover image, loaded from msgBean's remark and bounded by
 * screen-relative edges. A tap plays the content through the hosting ChatActionListener with media
 * type 2, and falls back to ShowVideoActivity with the content as the "video" extra. A long press
 * opens the same AdminOperatorDialog option menu as MsgPhoto, gated by the caller's admin flag.
 * reloadThumbnail repeats the constructor's cover load for callers that need to refresh it.
 */
package com.vallano.moment.msgType;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallano.moment.R;
import com.vallano.moment.entity.AdminBean;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.ShowVideoActivity;
import com.vallano.moment.widget.BaseLayout;
import com.vallano.moment.widget.MsgThumbImageView;

import app.dialog.AdminOperatorDialog;
import app.download.AvatarUrlHelper;
import app.listener.ChatActionListener;
import app.media2.MediaHelper;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.anko.internals.AnkoInternals;

public final class MsgVideo extends BaseLayout {
    public final MsgBean msgBean;

    public MsgVideo(@NonNull Context context, @NonNull MsgBean msgBean, boolean isShowBackground, @Nullable AdminBean adminBean) {
        super(context);

        this.msgBean = msgBean;

        ((MsgThumbImageView) findViewById(R.id.ivCover)).loadImage(AvatarUrlHelper.buildUrl(msgBean.getRemark())
                , msgBean.getRemark(), getImageMinEdge(), getImageMaxEdge(), R.drawable.message_item_round_bg, false);
        ((MsgThumbImageView) findViewById(R.id.ivCover)).setOnClickListener(v -> {
            // A ClassCastException from a host that is not a ChatActionListener, or any exception
            // from onMediaClick, lands in the fallback that starts ShowVideoActivity directly.
            try {
                ((ChatActionListener) context).onMediaClick(msgBean, 2);
            } catch (Exception e) {
                AnkoInternals.internalStartActivity(context, ShowVideoActivity.class,
                        new Pair[]{TuplesKt.to("video", msgBean.getContent())});
            }
        });

        ((MsgThumbImageView) findViewById(R.id.ivCover)).setOnLongClickListener(v -> {
            // Unlike MsgPhoto, there is no switch to disable the long press here. A null adminBean
            // gives setCanManage false.
            new AdminOperatorDialog(context).setMessage(1, msgBean.getOrientation(),
                    msgBean.getTimestamp(), msgBean.getContent_type(), isShowBackground)
                    .setCanManage(adminBean == null ? false : adminBean.isAdmin())
                    .setOnOptionClick(v1 -> {
                        switch (v1.getId()) {
                            case R.id.tvDelete:
                                ((ChatActionListener) context).onDelete(msgBean);
                                break;
                            case R.id.tvWithdraw:
                                ((ChatActionListener) context).onWithdraw(msgBean);
                                break;
                            case R.id.tvForward:
                                ((ChatActionListener) context).onForward(msgBean);
                                break;
                            case R.id.tvCollection:
                                ((ChatActionListener) context).onCollect(msgBean);
                                break;
                            case R.id.tvGroupDelete:
                                ((ChatActionListener) context).onGroupDelete(msgBean);
                                break;
                            case R.id.tvGroupSelected:
                                // The flag is set before onGroupSelect, so the selection callback
                                // sees this message already checked.
                                msgBean.setChecked(true);
                                ((ChatActionListener) context).onGroupSelect();
                                break;
                        }
                    }).show();
            return true;
        });
    }

    // Default-argument bridge: each set bit in mask selects the default for that parameter
    public MsgVideo(Context context, MsgBean msgBean, boolean isShowBackground, AdminBean adminBean, int mask,
                    DefaultConstructorMarker marker) {
        // For example, mask 0x0C passes false for isShowBackground and null for adminBean.
        this(context, msgBean, (mask & 4) != 0 ? false : isShowBackground, (mask & 8) != 0 ? null : adminBean);
    }

    /**
     * The maximum cover edge is 0.515625 of the screen width; a 1080 px wide screen gives (int)
     * 556.875 = 556.
     */
    private int getImageMaxEdge() {
        return (int) (MediaHelper.Companion.getScreenWidth(getContext()) * 0.515625);
    }

    /**
     * The minimum edge uses screen height rather than width; a 1920 px tall screen gives (int)
     * 456.0 = 456.
     */
    private int getImageMinEdge() {
        return (int) (MediaHelper.Companion.getScreenHeight(getContext()) * 0.2375);
    }

    public MsgBean getMsgBean() {
        return msgBean;
    }

    /**
     * Uses the same arguments as the constructor's load. Any exception is caught and ignored, so
     * callers never see a failure, and the current cover stays as it was.
     */
    public void reloadThumbnail() {
        try {
            ((MsgThumbImageView) findViewById(R.id.ivCover)).loadImage(AvatarUrlHelper.buildUrl(msgBean.getRemark()),
                    msgBean.getRemark(), getImageMinEdge(), getImageMaxEdge(), R.drawable.message_item_round_bg, false);
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.msg_chat_video;
    }
}
