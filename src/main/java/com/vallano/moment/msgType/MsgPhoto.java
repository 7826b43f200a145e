/*
 * Shows an image message as a thumbnail and wires its tap and long-press actions. The tap asks the
 * hosting ChatActionListener to open the media with type 1, and falls back to ShowPicActivity with
 * a fade-in. The long press opens AdminOperatorDialog, configured from the message's orientation,
 * timestamp, content type and the caller's admin flag. Each option it handles is routed to the
 * matching ChatActionListener callback, so the hosting context must implement that interface.
 */
package com.vallano.moment.msgType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallano.moment.R;
import com.vallano.moment.entity.AdminBean;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.ShowPicActivity;
import com.vallano.moment.widget.BaseLayout;
import com.vallano.moment.widget.MsgThumbImageView;

import app.dialog.AdminOperatorDialog;
import app.download.AvatarUrlHelper;
import app.listener.ChatActionListener;
import app.media2.MediaHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MsgPhoto extends BaseLayout {
    public final MsgBean msgBean;

    public MsgPhoto(@NonNull Context context, @NonNull MsgBean msgBean, boolean isShowBackground,
                    boolean circleCorners, @Nullable Boolean disableLongClick, @Nullable AdminBean adminBean) {
        super(context);

        this.msgBean = msgBean;
        // A thumbnail loads only when ivContent has no load path yet. Otherwise only content
        // without ".gif" goes through the Glide chain. The check matches anywhere in the string and
        // is case-sensitive, so ".GIF" is not caught.
        if ((((MsgThumbImageView) findViewById(R.id.ivContent)).getLoadPath() == null)) {
            ((MsgThumbImageView) findViewById(R.id.ivContent)).loadImage(AvatarUrlHelper.buildUrl(msgBean.getContent()),
                    msgBean.getContent(), 0, 0
                    , R.drawable.message_item_round_bg, circleCorners);
        } else if (!msgBean.getContent().contains(".gif")) {
            // preload fetches the centre-cropped bitmap into Glide's cache without a target, so
            // nothing is drawn here.
            Glide.with(context).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(msgBean.getContent()))
                    .apply(new RequestOptions().centerCrop())
                    .preload();
        }

        ((MsgThumbImageView) findViewById(R.id.ivContent)).setOnClickListener(v -> {
            // If context is not a ChatActionListener, or onMediaClick throws, the catch opens
            // ShowPicActivity with the raw content as "path". That fallback casts context to
            // Activity to set the enter animation.
            try {
                ((ChatActionListener) context).onMediaClick(msgBean, 1);
            } catch (Exception e) {
                context.startActivity(new Intent(context,
                        ShowPicActivity.class).putExtra("path", msgBean.getContent()));
                ((Activity) context).overridePendingTransition(R.anim.act_enter_alpha, 0);
            }
        });
        ((MsgThumbImageView) findViewById(R.id.ivContent)).setOnLongClickListener(v -> {
            // Only an explicit TRUE disables the menu; null or FALSE lets it open. Returning true
            // still consumes the press, so no click follows.
            if (Boolean.TRUE.equals(disableLongClick)) return true;
            // A null adminBean counts as not an admin, so setCanManage receives false.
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
                                // The message is marked checked before onGroupSelect runs, so the
                                // listener already sees it as selected.
                                msgBean.setChecked(true);
                                ((ChatActionListener) context).onGroupSelect();
                                break;
                        }
                    }).show();
            return true;
        });
    }

    // Default-argument bridge: each set bit in mask selects the default for that parameter
    public MsgPhoto(Context context, MsgBean msgBean, boolean isShowBackground, boolean circleCorners,
                    Boolean disableLongClick, AdminBean adminBean, int mask, DefaultConstructorMarker marker) {
        // Bits 1 and 2 are not read because context and msgBean have no defaults. For example,
        // mask 0x30 keeps both flags and passes null for disableLongClick and adminBean, which
        // enables the long press and gives no manage rights.
        this(context, msgBean, (mask & 4) != 0 ? false : isShowBackground, (mask & 8) != 0 ? false : circleCorners,
                (mask & 0x10) != 0 ? null : disableLongClick, (mask & 0x20) != 0 ? null : adminBean);
    }

    private int getImageMaxEdge() {
        return (int) (MediaHelper.Companion.getScreenWidth(getContext()) * 0.40625);
    }

    private int getImageMinEdge() {
        return (int) (MediaHelper.Companion.getScreenWidth(getContext()) * 0.2375);
    }

    public MsgBean getMsgBean() {
        return msgBean;
    }

    @Override
    public int getLayoutId() {
        return R.layout.msg_chat_img;
    }
}
