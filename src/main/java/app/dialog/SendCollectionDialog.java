/*
 * Previews a message before sending it to a friend or group, with an avatar, an optional title and
 * content that depends on the message type. setData stores the message and header values, and
 * initView later reads them to fill the views. Cancel only closes the dialog. Confirm forwards the
 * click to the shared listener and then closes it.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.widget.CustomRoundImageView;
import com.vallano.moment.widget.EmojiTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.res.ResourceIds;
import app.download.AvatarUrlHelper;
import app.net.UrlChecker;
import app.push.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * 发送收藏
 *
 */
public final class SendCollectionDialog extends BaseDialog {
    /**
     * All four fields are written by setData and read only by initView, so setData must come
     * first.
     */
    public MsgBean message;
    public String mediaUrl;
    public String title;
    public String chatType;
    
    public SendCollectionDialog(Context context) {
        super(context, R.style.CenterDialog);
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_send_collection;
    }
    
    @Override
    public void initView() {
        // Not cancelable, so only the cancel and confirm buttons close the dialog.
        setCancelable(false);
        // The placeholder avatar is chosen by chatType: exactly "friend" gives the personal
        // avatar, and any other value, including null, gives the group one. Intrinsics.areEqual
        // accepts null without throwing.
        Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(mediaUrl)).apply(new RequestOptions().placeholder(Intrinsics.areEqual("friend", chatType) ? R.mipmap.icon_default_avatar : R.mipmap.icon_default_group_avatar)).into((CustomRoundImageView) findViewById(ResourceIds.ivAvatar));
        // The title view keeps its layout text when title is null or empty.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(ResourceIds.tvTitle)).setText(title);
        }
        // With no message, or one with no content type, only the avatar and title are filled in.
        if (message != null) {
            String contentType = message.getContent_type();
            if (contentType != null) {
                // Each known type makes its own views visible. An unrecognised type leaves all
                // content views at their layout visibility.
                switch (contentType) {
                    case "txt":
                        //文本消息
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setVisibility(View.VISIBLE);
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setEmojiText(message.getContent());
                        break;
                    case "voice":
                        //语音
                        ((LinearLayout) findViewById(ResourceIds.llVoice)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(ResourceIds.tvVoiceTime)).setText(TextUtils.isEmpty(message.getRemark()) ? "00:01" : (message.getRemark().length() == 1 ? Intrinsics.stringPlus("00:0", message.getRemark()) : Intrinsics.stringPlus("00:", message.getRemark())));
                        break;
                    case "video":
                        //视频
                        ((ImageView) findViewById(ResourceIds.ivImage)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(ResourceIds.ivPlay)).setVisibility(View.VISIBLE);
                        // The thumbnail source is the local audio path if it is http(s), otherwise
                        // the content. Either way, a snapshot query is appended so the image
                        // request returns a still frame instead of the video.
                        if (UrlChecker.Companion.isHttpOrHttps(message.getLocalAudioPath())) {
                            Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(Intrinsics.stringPlus(message.getLocalAudioPath(), "?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto"))).into((ImageView) findViewById(ResourceIds.ivImage));
                        } else if (UrlChecker.Companion.isHttpOrHttps(message.getContent())) {
                            Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(Intrinsics.stringPlus(message.getContent(), "?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto"))).into((ImageView) findViewById(ResourceIds.ivImage));
                        } else {
                            // Content that is not http(s) is loaded as is, without the suffix
                            // and without resolveUrl.
                            Glide.with(getContext()).load(message.getContent()).into((ImageView) findViewById(ResourceIds.ivImage));
                        }
                        break;
                    case "img":
                        //图片
                        ((ImageView) findViewById(ResourceIds.ivImage)).setVisibility(View.VISIBLE);
                        // The image content is always passed through AvatarUrlHelper.buildUrl,
                        // unlike the plain video fallback.
                        Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(message.getContent())).into((ImageView) findViewById(ResourceIds.ivImage));
                        break;
                    case "file":
                        //文件
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setVisibility(View.VISIBLE);
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setText("[文件]");
                        break;
                }
            }
        }
        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SendCollectionDialog.onCancelClick(SendCollectionDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SendCollectionDialog.onConfirmClick(SendCollectionDialog.this, it);
            }
        });
        // Runs after the content and listeners are in place.
        applyDefaults();
    }
    
    public static final void onCancelClick(SendCollectionDialog this$0, View it) {
        this$0.dismiss();
    }

    /**
     * Forwards the confirm view to the listener before dismissing. Cancel dismisses without
     * notifying.
     */
    public static final void onConfirmClick(SendCollectionDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }
    
    /**
     * Returns this for chaining. The values take effect only when initView runs.
     */
    public final SendCollectionDialog setData(MsgBean bean, String meadiaurl, String title , String chatType) {
        this.message = bean;
        this.mediaUrl = meadiaurl;
        this.title = title;
        this.chatType = chatType;
        return this;
    }
}
