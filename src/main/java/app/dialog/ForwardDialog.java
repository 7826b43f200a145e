/*
 * Shows a forward-confirmation dialog that previews one or more target avatars and the message
 * being forwarded, then hands the confirm tap to the click listener. The caller sets the fields
 * through setData, and initView reads all six of them. initView first picks the single-target or
 * multi-target avatar layout from urls, then fills the multi-target row, then picks a preview from
 * the message content type. With no message it shows a count summary instead. Cancel closes the
 * dialog. Confirm only shows the loading view and calls the listener, so closing after confirm is
 * left to that listener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.widget.CustomRoundImageView;
import com.vallano.moment.widget.EmojiTextView;

import app.res.ResourceIds;
import app.push.BaseDialog;
import app.net.UrlChecker;
import app.media2.MediaHelper;
import app.download.AvatarUrlHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import kotlin.collections.ArraysKt;

import java.util.List;

public final class ForwardDialog extends BaseDialog {

    public ForwardDialog(Context context) {
        super(context, R.style.CenterDialog);
    }

    /**
     * When null, initView skips the content-type preview and shows the item-by-item summary built
     * from messageCount.
     */
    public MsgBean message;

    /**
     * Avatar sources, one per target. Exactly one entry selects the single-target layout. Null,
     * empty or longer arrays select the horizontal multi-target row.
     */
    public String[] urls;

    public String caption;

    public int messageCount;

    public String targetType;

    /**
     * Placeholder drawable ids, read by the same index as urls and only when targetType is null.
     * In that case the list needs at least as many entries as urls, or get throws.
     */
    public List<Integer> avatarIds;

    /**
     * Stores the references as given and returns this, so it can be chained before show.
     */
    public final ForwardDialog setData(MsgBean message,
                                       String[] urls,
                                       String caption,
                                       int messageCount,
                                       List<Integer> avatarIds,
                                       String targetType) {
        this.message = message;
        this.urls = urls;
        this.caption = caption;
        this.messageCount = messageCount;
        this.targetType = targetType;
        this.avatarIds = avatarIds;
        return this;
    }

    /**
     * Fills omitted arguments from the mask bits: 8 resets messageCount to 0, 16 drops avatarIds
     * and 32 drops targetType. Other bits leave their arguments as passed. For example, mask 48
     * passes null avatarIds and null targetType but keeps the given messageCount.
     */
    public static ForwardDialog setData$default(ForwardDialog dialog, MsgBean message, String[] urls, String caption, int messageCount, List avatarIds, String targetType, int mask, Object unused) {
        if ((mask & 8) != 0) {
            messageCount = 0;
        }
        return dialog.setData(message, urls, caption, messageCount, (mask & 16) != 0 ? null : avatarIds, (mask & 32) != 0 ? null : targetType);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_forward;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initView() {
        setCancelable(false);

        // Null urls and any length other than 1 both hide the single-target block and show the
        // scroll row.
        if (urls != null) {
            if (urls.length == 1) {
                // Placeholder rule: a targetType of "friend" uses the default avatar, and any
                // other non-null type uses the group avatar. With a null type, avatarIds[0] is
                // used, or 0 if that is missing. A non-null avatarIds that is empty throws here.
                // This single-target path loads urls[0] through buildUrl, like the multi-target row.
                Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(urls[0])).apply(new RequestOptions().centerCrop().placeholder(
                        targetType != null ?
                                ("friend".equals(targetType) ? R.mipmap.icon_default_avatar : R.mipmap.icon_default_group_avatar) :
                                (avatarIds != null && avatarIds.get(0) != null ? avatarIds.get(0) : 0)
                )).into((CustomRoundImageView) findViewById(ResourceIds.ivAvatar));
                // A null or empty caption leaves the name text from the layout unchanged.
                if (!TextUtils.isEmpty(caption)) {
                    ((TextView) findViewById(ResourceIds.tvName)).setText(caption);
                }
            } else {
                ((LinearLayout) findViewById(ResourceIds.llSingleTarget)).setVisibility(View.GONE);
                ((HorizontalScrollView) findViewById(ResourceIds.hsvMultiTarget)).setVisibility(View.VISIBLE);
            }
        } else {
            ((LinearLayout) findViewById(ResourceIds.llSingleTarget)).setVisibility(View.GONE);
            ((HorizontalScrollView) findViewById(ResourceIds.hsvMultiTarget)).setVisibility(View.VISIBLE);
        }

        // Checking visibility here reuses the choice made above, so the row is filled only in the
        // multi-target case. A null array skips it, and an empty array runs zero iterations.
        if (urls != null && ((HorizontalScrollView) findViewById(ResourceIds.hsvMultiTarget)).getVisibility() == View.VISIBLE) {
            // Each avatar is a 36dp square. For example, at density 3 this is 108px.
            int width = (int) MediaHelper.Companion.dpToPx(getContext(), 36.0f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);

            // One new round image view is created per url and appended to the container in array
            // order.
            for (int index : ArraysKt.getIndices(urls)) {
                CustomRoundImageView customRoundImageView = new CustomRoundImageView(getContext());
                // Same placeholder rule as the single-target load, but avatarIds is read at the
                // current index instead of 0.
                Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(urls[index])).apply(new RequestOptions().centerCrop().placeholder(
                        targetType != null ?
                                ("friend".equals(targetType) ? R.mipmap.icon_default_avatar : R.mipmap.icon_default_group_avatar) :
                                (avatarIds != null && avatarIds.get(index) != null ? avatarIds.get(index) : 0)
                )).into(customRoundImageView);
                // Every view shares this one LayoutParams object, so the 5dp start margin is set
                // to the same value each time.
                layoutParams.setMarginStart((int) MediaHelper.Companion.dpToPx(getContext(), 5.0f));
                ((LinearLayout) findViewById(ResourceIds.llAvatarContainer)).addView(customRoundImageView, layoutParams);
            }
        }

        if (message != null) {
            // A null content type, or one not matched below, leaves every preview view in its
            // layout default.
            String content_type = message.getContent_type();
            if (content_type != null) {
                switch (content_type) {
                    case "txt": {
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setVisibility(View.VISIBLE);
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setEmojiText(message.getContent());
                        break;
                    }
                    case "img": {
                        ((ImageView) findViewById(ResourceIds.ivContent)).setVisibility(View.VISIBLE);
                        // Image messages load the content string through buildUrl into the content
                        // image view.
                        Glide.with(getContext()).load(AvatarUrlHelper.buildUrl(message.getContent()))
                                .into((ImageView) findViewById(ResourceIds.ivContent));
                        break;
                    }
                    case "video": {
                        ((ImageView) findViewById(ResourceIds.ivContent)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(ResourceIds.ivPlay)).setVisibility(View.VISIBLE);
                        // Thumbnail source order: localAudioPath if it is valid, then content if
                        // it is valid, else the raw content. getFullUrl is used only on the two
                        // valid forms, and only those get the snapshot query appended.
                        Glide.with(getContext()).load(UrlChecker.Companion.isHttpOrHttps(message.getLocalAudioPath()) ? AvatarUrlHelper.buildUrl(message.getLocalAudioPath() + "?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto") : (UrlChecker.Companion.isHttpOrHttps(message.getContent()) ? AvatarUrlHelper.buildUrl(message.getContent() + "?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto") : message.getContent())).into((ImageView) findViewById(ResourceIds.ivContent));
                        break;
                    }
                    // The remark is treated as a seconds count: empty gives 00:01, "7" gives 00:07
                    // and "15" gives 00:15. Three or more characters are appended as-is, so "125"
                    // gives 00:125.
                    case "voice": {
                        ((LinearLayout) findViewById(ResourceIds.llVoice)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(ResourceIds.tvVoiceDuration)).setText(TextUtils.isEmpty(message.getRemark()) ? "00:01" : (message.getRemark().length() == 1 ? "00:0" + message.getRemark() : "00:" + message.getRemark()));
                        break;
                    }
                    // File messages show only a fixed bracketed label, not the file name.
                    case "file": {
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setVisibility(View.VISIBLE);
                        ((EmojiTextView) findViewById(ResourceIds.tvContent)).setText("[文件]");
                        break;
                    }
                }
            }
        } else {
            ((EmojiTextView) findViewById(ResourceIds.tvContent)).setVisibility(View.VISIBLE);
            ((EmojiTextView) findViewById(ResourceIds.tvContent))
                    .setText("[逐条转发]共" + messageCount + "条消息");
        }

        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(view -> dismiss());

        ((TextView) findViewById(ResourceIds.tvConfirm)).setOnClickListener(view -> {
            ((View) findViewById(ResourceIds.loadingView)).setVisibility(View.VISIBLE);

            // The dialog stays open with the loading view visible, and only the listener can close
            // it.
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        });

        initWindow();
    }
}
