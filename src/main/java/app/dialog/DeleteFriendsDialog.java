/*
 * Shows a centered confirmation dialog for deleting a friend, with an optional custom title and
 * delete-button label. setTitleAndButton must run before the views are built for the texts to
 * apply. The delete button runs the confirm listener and dismisses. Cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

/**
 * @desc : 删除好友的dialog
 */

public final class DeleteFriendsDialog extends BaseDialog {

    /**
     * When this is null or empty, the title text from the layout is kept.
     */
    public String title;
    /**
     * When this is null or empty, tvDelete keeps its layout label.
     */
    public String buttonText;

    public DeleteFriendsDialog(Context context) {
        super(context, R.style.CenterDialog);
    }

    /**
     * The listener runs before dismissing, and dismissing happens even when no listener was set.
     */
    private final void onConfirmClick(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    private final void onCancelClick(View it) {
        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_delete_friends;
    }

    @Override
    public void initViews() {
        // TextUtils.isEmpty treats null and "" alike, so passing either keeps the default text.
        if (!TextUtils.isEmpty(title)){
            TextView titleView = findViewById(ResourceIds.tvTitle);
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(buttonText)){
            TextView okBtn = findViewById(ResourceIds.tvDelete);
            okBtn.setText(buttonText);
        }
        ((TextView)this.findViewById(ResourceIds.tvDelete)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onConfirmClick(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onCancelClick(it);
            }
        });
        this.onViewsInitialized();
    }

    /**
     * Only stores the values for initViews to read; calling it after the dialog is built changes
     * nothing on screen.
     */
    public final DeleteFriendsDialog setTitleAndButton(String title, String btn1) {
        this.title=title;
        this.buttonText=btn1;
        return this;
    }
}
