/*
 * Shows the first-run privacy consent dialog, which cannot be canceled. Agree stores the
 * privacy_status preference as true, calls the click listener and dismisses. Disagree calls the
 * same listener without storing anything, so the listener must check which view was clicked. The
 * layout text is rebuilt as a spannable in which two fixed character ranges open the user
 * agreement and the privacy policy pages in PrivacyWebAct.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.module.login.PrivacyWebAct;

import app.res.ResourceIds;
import app.push.BaseDialog;
import app.media2.PrefsUtil;

import kotlin.TuplesKt;


import kotlin.Pair;
import org.jetbrains.anko.internals.AnkoInternals;

public final class PrivacyDialog extends BaseDialog {

    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_privacy;
    }

    @Override
    public void initView() {
        setCancelable(false);

        ((TextView) findViewById(ResourceIds.tvAgree)).setOnClickListener(view -> {
            // The flag is written before the listener runs, so the listener already sees consent
            // as stored.
            PrefsUtil.putBoolean(getContext(), "privacy_status", true);
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        ((TextView) findViewById(ResourceIds.tvDisagree)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        // Copies the current layout text so spans can be added, which means the ranges below
        // depend on the wording of that text.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(((TextView) findViewById(ResourceIds.tvPrivacyContent)).getText());

        // Characters 4 to 9 open the agreement page with a title and a local html file name passed
        // as extras. The text must be at least 17 characters long, or setSpan throws.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AnkoInternals.internalStartActivity(getContext(), PrivacyWebAct.class, new Pair[]{
                        TuplesKt.to("title", "用户协议"),
                        TuplesKt.to("url", "local_user_protocol.html")});
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the default link underline so the range is marked only by the color
                // span.
                ds.setUnderlineText(false);
            }
        }, 4, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#74B3FF")),
                4, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#74B3FF"));

        // Characters 11 to 16 open the privacy policy page. Character 10 between the two ranges
        // stays plain.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AnkoInternals.internalStartActivity(getContext(), PrivacyWebAct.class, new Pair[]{
                        TuplesKt.to("title", "隐私政策"),
                        TuplesKt.to("url", "local_android_privacy.html")});
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 11, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The color span created above is applied here, so the second link matches the color of
        // the first.
        builder.setSpan(span, 11, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ((TextView) findViewById(ResourceIds.tvPrivacyContent)).setText(builder);
        ((TextView) findViewById(ResourceIds.tvPrivacyContent)).setAutoLinkMask(1);
        ((TextView) findViewById(ResourceIds.tvPrivacyContent)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(ResourceIds.tvPrivacyContent)).setHighlightColor(0);

        initWindow();
    }
}
