/*
 * Shows a single select action with a close option. The optional title replaces the select label.
 * The select tap goes to the click listener and then dismisses, while close only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class SecrecySelectorDialog extends BaseDialog {

    public SecrecySelectorDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }

    public String title;

    public final SecrecySelectorDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_selector_secrecy;
    }

    @Override
    public void initView() {
        // A null or empty title keeps the layout's default select text, so the label only changes
        // when text is supplied.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(ResourceIds.tvSelect)).setText(title);
        }

        ((TextView) findViewById(ResourceIds.tvClose)).setOnClickListener(view -> dismiss());

        ((TextView) findViewById(ResourceIds.tvSelect)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        initWindowSize();
    }
}
