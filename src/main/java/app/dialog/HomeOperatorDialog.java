/*
 * Shows a conversation action sheet with pin, mute and confirm entries. The two flags switch the
 * pin and mute labels to their undo wording. All three entries call the same click listener and
 * then dismiss, so the listener has to tell them apart by the clicked view.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class HomeOperatorDialog extends BaseDialog {

    public HomeOperatorDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }

    /**
     * Only the value 1 counts as pinned. Any other value keeps the layout's label, and likewise
     * for muted.
     */
    public int pinned;

    public int muted;

    /**
     * Returns this for chaining. Must run before initView reads the flags to choose the labels.
     */
    public final HomeOperatorDialog setFlags(int pinned, int muted) {
        this.pinned = pinned;
        this.muted = muted;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_operator_home;
    }

    @Override
    public void initView() {
        if (pinned == 1) {
            ((TextView) findViewById(ResourceIds.tvPin)).setText("取消置顶");
        }

        if (muted == 1) {
            ((TextView) findViewById(ResourceIds.tvMute)).setText("取消免打扰");
        }

        ((TextView) findViewById(ResourceIds.tvPin)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        ((TextView) findViewById(ResourceIds.tvConfirm)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        ((TextView) findViewById(ResourceIds.tvMute)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        // Sizing uses initWindowSize here, unlike the dialogs that call initWindow.
        initWindowSize();
    }
}
