package app.res;

import com.vallano.moment.R;

/**
 * Attribute sets read by custom views through obtainStyledAttributes. Callers index the arrays
 * directly, so each array keeps the attribute order declared in res/values/attrs.xml.
 */
public final class StyleableIds {
    /** 0: moreIcon (drawable), 1: moreTitle (string). */
    public static final int[] ItemChatMoreView = R.styleable.ItemChatMoreView;
    /** 0: gradientCenterColor, 1: gradientEndColor, 2: gradientStartColor. */
    public static final int[] GradientTextView = R.styleable.GradientTextView;
    /** 0: dotRadius (dimension). */
    public static final int[] attrSet127 = R.styleable.ViewCallLoading;
    /** 0: contentType (integer: 0 contacts, 1 groups, other chat history). */
    public static final int[] searchContentAttrs = R.styleable.SearchContentView;

    private StyleableIds() {
    }
}
