/*
 * Row item whose icon and title come from XML attributes, overriding the layout's defaults only
 * when they are given.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.res.StyleableIds;

public final class ItemChatMoreView extends BaseLayout {
    public ItemChatMoreView(Context context) {
        this(context, null, 0);
    }

    public ItemChatMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemChatMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.ItemChatMoreView);
        // Index 1 is read as the title and index 0 as the icon. Both are read before recycle,
        // after which the array must not be used.
        String string = typedArray.getString(1);
        Drawable icon = typedArray.getDrawable(0);
        typedArray.recycle();
        if (icon != null) {
            ((ImageView) findViewById(ResourceIds.iv_icon)).setImageDrawable(icon);
        }
        // A missing or empty title leaves the layout's text as it is, just as a missing icon
        // leaves the image.
        if (!TextUtils.isEmpty(string)) {
            ((TextView) findViewById(ResourceIds.tv_title)).setText(string);
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.layout_item_more_chat;
    }

}
