/*
 * Shows a confirm/cancel dialog with an optional title. OK passes the tap to the click listener
 * and then closes the dialog. Cancel closes it without calling the listener.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class GroupOperatorDialog extends BaseDialog {

    public GroupOperatorDialog(Context context) {
        super(context);
    }

    public String title;

    /**
     * Only a null title keeps the layout text. An empty string still replaces it.
     */
    public final GroupOperatorDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_operator_group;
    }

    @Override
    public void initView() {
        if (title != null) {
            ((TextView) findViewById(ResourceIds.tvTitle)).setText(title);
        }

        ((TextView) findViewById(ResourceIds.tvOk)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            // Dismissal follows the callback, so the listener runs while the dialog is still
            // showing.
            dismiss();
        });

        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(view -> dismiss());

        initWindow();
    }
}
