/*
 * Builds one search result row showing an avatar, a highlighted name and an optional highlighted
 * content line, all filled by bind from plain strings.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vallano.moment.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.res.ResourceIds;
import app.download.AvatarUrlHelper;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SearchContentItem extends BaseLayout {
    public SearchContentItem(@NotNull Context context) {
        this(context, null, 0, 6, null);
    }

    public SearchContentItem(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public SearchContentItem(@NotNull Context context, @Nullable AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }

    // Mask bit 2 falls back to no attribute set, bit 4 to no default style.
    public SearchContentItem(Context context, AttributeSet attributeSet, int n, int n2, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (n2 & 2) != 0 ? null : attributeSet, (n2 & 4) != 0 ? 0 : n);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_search_content_item;
    }

    public final void bind(@Nullable String avatar, @Nullable String title, @Nullable String content, @Nullable String keyword) {
        // The avatar string passes through AvatarUrlHelper.buildUrl and loads as a bitmap, with a
        // default drawable shown until it arrives.
        Glide.with(this.getContext()).applyDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.drawable_default_empty)).asBitmap().load(AvatarUrlHelper.buildUrl(avatar)).into((ImageView)this.findViewById(ResourceIds.avatarImage));
        ((SpanTextView)this.findViewById(ResourceIds.nameText)).setHighlightText(Objects.requireNonNull(title), Objects.requireNonNull(keyword));
        // Null or empty content hides the content line (8 is GONE). Otherwise the line is
        // highlighted with the keyword and shown (0 is VISIBLE), and the early return skips the
        // hiding call.
        if (!TextUtils.isEmpty((CharSequence)content)) {
            ((SpanTextView)this.findViewById(ResourceIds.contentText)).setHighlightText(content, keyword);
            ((SpanTextView)this.findViewById(ResourceIds.contentText)).setVisibility(0);
            return;
        }
        ((SpanTextView)this.findViewById(ResourceIds.contentText)).setVisibility(8);
    }
}
