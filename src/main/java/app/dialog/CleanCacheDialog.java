/*
 * Shows a centered confirm/cancel dialog for clearing the cache. Cancel only dismisses. Confirm
 * runs the confirm listener held by BaseDialog, if one was set, and then dismisses. initViews
 * wires both buttons before calling the base hook.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

/**
 * @desc : 清理缓存弹框
 */
public final class CleanCacheDialog extends BaseDialog  {

    public CleanCacheDialog(Context context) {
        super(context, R.style.CenterDialog);
    }

    private final void onDismissClick(View root) {
        this.dismiss();

    }

    /**
     * The listener runs while the dialog is still showing; dismissing happens whether or not a
     * listener was set.
     */
    private final void onConfirmClick(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_clean_cache;
    }

    @Override
    public void initViews() {
        ((TextView)this.findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onDismissClick(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvConfirm)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onConfirmClick(it);
            }
        });
        this.onViewsInitialized();
    }


}
