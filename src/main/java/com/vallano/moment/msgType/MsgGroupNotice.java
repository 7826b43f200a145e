/*
 * Shows a group notice as a tappable card whose colours, arrow, title icon and avatar side depend
 * on msgBean's orientation. Orientation 1 gives the white-on-right-bubble style with
 * ivHeaderReversal visible; anything else gives the left-bubble style with ivHeader visible. The
 * notice text is set the same way in both cases, a tap opens GroupNoticeDetailsActivity with the
 * whole MsgBean as the "data" extra, and a long press offers deletion through the hosting
 * ChatActionListener.
 */
package com.vallano.moment.msgType;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.vallano.moment.R;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.group.GroupNoticeDetailsActivity;

import app.dialog.AdminOperatorDialog;
import app.listener.ChatActionListener;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.anko.internals.AnkoInternals;

public final class MsgGroupNotice extends BaseTypeMsgView {
    public final MsgBean msgBean;

    public MsgGroupNotice(@NonNull Context context, @NonNull MsgBean msgBean) {
        super(context, null, 0);

        this.msgBean = msgBean;
        // Each branch sets both avatar views, one VISIBLE and one GONE, so a reused layout never
        // shows both or neither.
        if (msgBean.getOrientation() == 1) {
            findViewById(R.id.cvInner).setBackgroundResource(R.drawable.shape_r_8_bubble_right);
            ((ImageView) findViewById(R.id.ivRightArrow)).setImageResource(R.mipmap.icon_chat_notice_arrow_white);
            ((TextView) findViewById(R.id.tvContent)).setTextColor(Color.WHITE);
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.mipmap.icon_chat_group_notice_white), null, null, null);
            tvTitle.setTextColor(Color.WHITE);
            findViewById(R.id.ivHeader).setVisibility(GONE);
            findViewById(R.id.ivHeaderReversal).setVisibility(VISIBLE);
        } else {
            ((TextView) findViewById(R.id.tvTitle)).setTextColor(ContextCompat.getColor(context, R.color.colorPrimeText));
            ((TextView) findViewById(R.id.tvTitle)).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.mipmap.icon_chat_group_notice), null, null, null);
            ((TextView) findViewById(R.id.tvContent)).setTextColor(Color.parseColor("#202020"));
            ((ImageView) findViewById(R.id.ivRightArrow)).setImageResource(R.mipmap.icon_chat_notice_arrow_blue);
            findViewById(R.id.cvInner).setBackgroundResource(R.drawable.shape_r_8_bubble_left);
            findViewById(R.id.ivHeader).setVisibility(VISIBLE);
            findViewById(R.id.ivHeaderReversal).setVisibility(GONE);
        }
        ((TextView) findViewById(R.id.tvContent)).setText(msgBean.getContent());

        // The MsgBean itself is passed as the "data" extra, so it must be a type Intent extras
        // accept.
        setOnClickListener(v -> AnkoInternals.internalStartActivity(context, GroupNoticeDetailsActivity.class,
                new Pair[]{TuplesKt.to("data", msgBean)}));

        // Returning true stops the tap handler from also opening the details screen. Only tvDelete
        // is handled; any other option id does nothing.
        setOnLongClickListener(v -> {
            // mask 20 keeps the default timestamp and the default last flag
            AdminOperatorDialog.setMessageWithDefaults(new AdminOperatorDialog(context), 1, -1, 0,
                    msgBean.getContent_type(), false, 20, null).setOnOptionClick(v1 -> {
                switch (v1.getId()) {
                    case R.id.tvDelete:
                        ((ChatActionListener) context).onDelete(msgBean);
                        break;
                }
            }).show();
            return true;
        });
    }

    public MsgBean getMsgBean() {
        return msgBean;
    }

    @Override
    public int getLayoutId() {
        return R.layout.msg_chat_group_notice;
    }
}
