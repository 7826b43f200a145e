/*
 * Shows a non-cancelable login permission prompt whose two option rows can be hidden one by one.
 * The close icon opens an exit hint on top without closing this dialog. Confirm dismisses first
 * and then calls the click listener. The window is stretched to the full display width.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class PermissionLoginDialog extends BaseDialog {

    public PermissionLoginDialog(Context context) {
        super(context);
    }

    /**
     * Both rows show by default. Passing false to setOptions hides the matching row as GONE, so
     * the remaining content closes the gap.
     */
    public boolean showFirstOption = true;

    public boolean showSecondOption = true;

    public final PermissionLoginDialog setOptions(boolean showFirstOption, boolean showSecondOption) {
        this.showFirstOption = showFirstOption;
        this.showSecondOption = showSecondOption;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_permission_login;
    }

    @Override
    public void initView() {
        setCancelable(false);

        ((ImageView) findViewById(ResourceIds.ivClose)).setOnClickListener(
                view -> new ExitHintDialog(getContext()).show()
        );

        ((RelativeLayout) findViewById(ResourceIds.rlConfirm)).setOnClickListener(view -> {
            // Here dismissal comes before the callback, the reverse of the other dialogs, so the
            // listener runs after this dialog has closed.
            dismiss();
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        });

        if (!showFirstOption) {
            ((RelativeLayout) findViewById(ResourceIds.rlFirstOption)).setVisibility(View.GONE);
        }

        if (!showSecondOption) {
            ((RelativeLayout) findViewById(ResourceIds.rlSecondOption)).setVisibility(View.GONE);
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Width comes from the default display size in pixels. Only the width attribute is changed
        // and the height is left as set.
        Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = defaultDisplay.getWidth();
        getWindow().setAttributes(attributes);
    }

    /**
     * Wraps setClickListener so a chained builder call keeps the dialog type.
     */
    public PermissionLoginDialog setDialogClickListener(View.OnClickListener onClickListener) {
        super.setClickListener(onClickListener);
        return this;
    }
}
