/*
 * Shows a non-cancelable confirm/cancel dialog used for logging out or for transferring a group.
 * The title comes from title when that is set. Otherwise it comes from groupName inserted into the
 * string_transfer_group resource and rendered as HTML. Otherwise the layout's title is kept. The
 * Sure button runs the confirm listener and dismisses, and Cancel only dismisses. The setters
 * store values for initViews, so they must be called before the views are built.
 */
package app.dialog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class ExitLoginDialog extends BaseDialog {

    public String title;
    public String button;
    public String groupName;

    public ExitLoginDialog(Context context) {
        super(context, R.style.CenterDialog);
    }



    private final void onCancelClick(View it) {
        this.dismiss();
    }

    private final void onConfirmClick(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_exit_login;
    }

    @Override
    public void initViews() {
        // title takes precedence. With title "X" and groupName "G", the dialog shows "X", and
        // groupName is used only when title is null or empty.
        if (!TextUtils.isEmpty(title)) {
            ((TextView)this.findViewById(ResourceIds.tvTitle)).setText(title);
        }else if (!TextUtils.isEmpty(groupName)){
            ((TextView)this.findViewById(ResourceIds.tvTitle)).setText(Html.fromHtml(String.format(getContext().getResources().getString(R.string.string_transfer_group),groupName)));
        }
        // A null or empty button value keeps the layout's label on tvSure.
        if (!TextUtils.isEmpty(button)){
            ((TextView)this.findViewById(ResourceIds.tvSure)).setText(button);
        }
        // With cancel disabled, back and outside taps do nothing; only the two buttons close the
        // dialog.
        this.setCancelable(false);

        ((TextView)this.findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onCancelClick(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvSure)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onConfirmClick(it);
            }
        });
        this.onViewsInitialized();
    }

    // Bit 2 of the mask means the button text was left out and defaults to null.
    public static ExitLoginDialog setTitleAndButtonDefault( ExitLoginDialog dialog, String title, String button, int mask, Object marker) {
        // For example, mask 2 or 3 passes null, which keeps the layout's button label, while mask
        // 0 or 1 passes button through. No other bit of mask has any effect.
        return dialog
                .setTitleAndButton(title, (mask & 2) != 0 ? null : button);
    }
    public final ExitLoginDialog setTitleAndButton(String title, String btn1) {
        this.title=title;
        this.button=btn1;
        return this;
    }

    /**
     * The group name is shown only when no title was set.
     */
    public final ExitLoginDialog setGroupName(String lightTitle) {
        this.groupName=lightTitle;
        return this;
    }
}
