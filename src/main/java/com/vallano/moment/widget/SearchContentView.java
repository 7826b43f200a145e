/*
 * Builds a search result section with a title, up to three child rows and a "more" row, whose
 * labels are chosen by an integer attribute read in the constructor. Callers fill the rows with
 * fillChildViews, passing a function that turns each list item into a view. A listener given to
 * setOnClickListener is stored and runs only when the "more" row is tapped, not for taps on the
 * section itself.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallano.moment.R;
import app.res.ResourceIds;
import app.res.StyleableIds;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.List;

public final class SearchContentView extends BaseLayout {
    /**
     * The listener is held here instead of on the view. While it is null, taps on the more row do
     * nothing.
     */
    public View.OnClickListener moreClickListener;
    public int contentType;

    public SearchContentView(@NotNull Context context) {
        this(context, null, 0, 6, null);
    }

    public SearchContentView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public SearchContentView(@NotNull Context context, @Nullable AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        // Reads index 0 of the styleable set, defaulting to 0 when no value resolves. The array is
        // recycled right after the read.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.searchContentAttrs);
        this.contentType = typedArray.getInt(0, 0);
        typedArray.recycle();
        TextView titleView = (TextView)this.findViewById(ResourceIds.titleText);
        int type = this.contentType;
        // Types 0 and 1 each pick their own labels, and any other value falls through to the third
        // pair of labels.
        String title = type == 0 ? "\u8054\u7cfb\u4eba" : (type == 1 ? "\u7fa4\u804a" : "\u804a\u5929\u8bb0\u5f55");
        titleView.setText((CharSequence)title);
        TextView moreView = (TextView)this.findViewById(ResourceIds.moreText);
        type = this.contentType;
        String moreTitle = type == 0 ? "\u66f4\u591a\u8054\u7cfb\u4eba" : (type == 1 ? "\u66f4\u591a\u7fa4\u804a" : "\u66f4\u591a\u804a\u5929\u8bb0\u5f55");
        moreView.setText((CharSequence)moreTitle);
        RelativeLayout moreLayout = (RelativeLayout)this.findViewById(ResourceIds.moreLayout);
        // The lambda forwards to onMoreClicked, which reads moreClickListener at tap time, so a
        // listener set after construction still applies.
        moreLayout.setOnClickListener(view -> SearchContentView.onMoreClicked(this, view));
    }

    // Mask bit 2 falls back to no attribute set, bit 4 to no default style.
    public SearchContentView(Context context, AttributeSet attributeSet, int n, int n2, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (n2 & 2) != 0 ? null : attributeSet, (n2 & 4) != 0 ? 0 : n);
    }

    public static final void onMoreClicked(SearchContentView searchContentView, View view) {
        View.OnClickListener onClickListener = searchContentView.moreClickListener;
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_search_content;
    }

    // Shows at most three children; the "more" row is visible only with three or more items.
    public final <T> void fillChildViews(@Nullable List<? extends T> list, @NotNull Function1<? super T, ? extends View> function) {
        ((LinearLayout)this.findViewById(ResourceIds.contentLayout)).removeAllViews();
        int visibility = 0;
        // A null list hides the more row and adds nothing. With five items the row shows, three
        // views are added, and the function is never invoked for the last two.
        boolean hideMore = list == null || list.size() < 3;
        if (hideMore) {
            visibility = 8;
        }
        ((RelativeLayout)this.findViewById(ResourceIds.moreLayout)).setVisibility(visibility);
        if (list != null) {
            Iterator<? extends T> iterator = list.iterator();
            while (iterator.hasNext()) {
                T item = iterator.next();
                // This uses continue, not break, so the iterator still walks the whole list.
                if (((LinearLayout)this.findViewById(ResourceIds.contentLayout)).getChildCount() >= 3) continue;
                View child = function.invoke(item);
                ((LinearLayout)this.findViewById(ResourceIds.contentLayout)).addView(child);
            }
        }
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener onClickListener) {
        // super is not called, so this view gets no click listener of its own, and the listener
        // fires only through the more row.
        this.moreClickListener = onClickListener;
    }
}
