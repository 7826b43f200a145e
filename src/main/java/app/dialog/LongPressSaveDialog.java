/*
 * Shows a save action with a cancel option for a long-pressed item. The optional title replaces
 * the save label. The save tap goes to the click listener before dismissal, and cancel only
 * dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class LongPressSaveDialog extends BaseDialog {

    public LongPressSaveDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }

    public String title;

    public final LongPressSaveDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_long_press_save;
    }

    @Override
    public void initView() {
        // A null or empty title keeps the default save text from the layout.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(ResourceIds.tvSave)).setText(title);
        }

        ((TextView) findViewById(ResourceIds.tvSave)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(view -> dismiss());

        initWindowSize();
    }
}
