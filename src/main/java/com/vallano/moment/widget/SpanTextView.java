/*
 * setHighlightText lower-cases both text and keyword with the root locale and finds each match in
 * the lowered copy. It then colours the same range in the original text. Null text shows as empty,
 * and a null or empty keyword shows the text uncoloured.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/** TextView for search results: every occurrence of the keyword is coloured, ignoring case. */
public class SpanTextView extends AppCompatTextView {

    private static final int HIGHLIGHT = Color.parseColor("#439DFC");

    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlightText(String text, String keyword) {
        if (text == null) {
            setText("");
            return;
        }
        // Spans go on a wrapper of the original text, so its case is kept on screen.
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(keyword)) {
            String lower = text.toLowerCase(Locale.ROOT);
            String key = keyword.toLowerCase(Locale.ROOT);
            int from = lower.indexOf(key);
            while (from >= 0) {
                span.setSpan(new ForegroundColorSpan(HIGHLIGHT), from, from + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after each match, so matches never overlap: "aa" in "aaaa"
                // colours 0–2 and 2–4, not 1–3.
                from = lower.indexOf(key, from + key.length());
            }
        }
        setText(span);
    }
}
