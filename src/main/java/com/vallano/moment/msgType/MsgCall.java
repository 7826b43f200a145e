/*
 * Renders a call record as a chat text bubble with a voice icon drawn inside the text. Orientation
 * 1 styles the bubble as outgoing: right bubble, white text, second avatar shown, icon at the end.
 * Any other orientation styles it as incoming: left bubble, dark text, first avatar shown, icon at
 * the start. A tap opens VoiceCallActivity only for "friend" messages, and a long press opens the
 * operator dialog, whose delete option calls back into the hosting context.
 */
package com.vallano.moment.msgType;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.vallano.moment.R;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.VoiceCallActivity;
import com.vallano.moment.widget.EmojiTextView;

import app.dialog.AdminOperatorDialog;
import app.listener.ChatActionListener;
import app.ui.span.CenteredImageSpan;

/**
 * The only constructor takes a MsgBean and uid, so the view cannot be inflated from XML; lint's
 * view-constructor warning is silenced for that reason.
 */
@SuppressLint("ViewConstructor")
public final class MsgCall extends BaseTypeMsgView {
    public final MsgBean msgBean;
    public final String uid;

    public MsgCall(@NonNull Context context, @NonNull MsgBean msgBean, String uid) {
        // Null attrs and style 0 mean the view is built in code only, and the views looked up
        // below come from the inflated msg_chat_text layout.
        super(context, null, 0);

        this.msgBean = msgBean;
        this.uid = uid;
        EmojiTextView tvMessageText = findViewById(R.id.tvMessageText);
        tvMessageText.setTextIsSelectable(false);
        if (msgBean.getOrientation() == 1) {
            tvMessageText.setBackgroundResource(R.drawable.shape_r_8_bubble_right);
            tvMessageText.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            ((ImageView) findViewById(R.id.ivUserHeader2)).setVisibility(VISIBLE);
            findViewById(R.id.ivUserHeader1).setVisibility(GONE);
        } else {
            tvMessageText.setBackgroundResource(R.drawable.shape_r_8_bubble_left);
            tvMessageText.setTextColor(ContextCompat.getColor(context, R.color.color_202020));
            ((ImageView) findViewById(R.id.ivUserHeader1)).setVisibility(VISIBLE);
            findViewById(R.id.ivUserHeader2).setVisibility(GONE);
        }

        CenteredImageSpan imageSpan = new CenteredImageSpan(context,
                msgBean.getOrientation() == 1 ? R.mipmap.icon_chat_voice_to : R.mipmap.icon_chat_voice_from);
        // Two spaces pad each side so the icon span can replace one space and still leave a gap.
        // For example, content "Call 01:23" (10 chars) becomes a 14-char string. For orientation 1
        // the span covers indices 13 to 14, the last space; otherwise it covers 0 to 1.
        SpannableStringBuilder ssb = new SpannableStringBuilder("  " + msgBean.getContent() + "  ");
        if (msgBean.getOrientation() == 1) {
            ssb.setSpan(imageSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvMessageText.setText(ssb);

        setOnClickListener(v -> {
            if ("friend".equals(msgBean.getType())) {
                // NEW_TASK lets the activity start even if context is not an Activity, and
                // SINGLE_TOP reuses an existing VoiceCallActivity already on top instead of
                // stacking a new one.
                context.startActivity(new Intent(context, VoiceCallActivity.class).putExtra("id", uid)
                        .putExtra("type", "friend").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });

        // Returning true consumes the long press, so no click, and therefore no call, fires after
        // it. The delete branch casts context to ChatActionListener, so a host that does not
        // implement it throws ClassCastException.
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

    public String getUid() {
        return uid;
    }

    @Override
    public int getLayoutId() {
        return R.layout.msg_chat_text;
    }
}
