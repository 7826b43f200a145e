/*
 * Offers a three-button picker in a full-screen theme. Two buttons pass the click on to the shared
 * listener and then close the dialog. The third, tvRightButton, only closes it, so the caller
 * hears nothing. Because the same listener receives both forwarding buttons, it must use the view
 * it is given to tell the two choices apart.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

/**
 * 图片选择弹窗
 *
 */
public final class PhotoSelectorDialog extends BaseDialog {
    public PhotoSelectorDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_selector_photo;
    }
    
    @Override
    public void initView() {
        ((TextView) findViewById(ResourceIds.tvCamera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PhotoSelectorDialog.onCancelClick(PhotoSelectorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvAlbum)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PhotoSelectorDialog.onConfirmClick(PhotoSelectorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvRightButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PhotoSelectorDialog.onCloseClick(PhotoSelectorDialog.this, it);
            }
        });
        // Runs after all three listeners are attached.
        applyStyles();
    }
    
    /**
     * Bound to tvCamera. It forwards the camera view to the listener, then dismisses.
     */
    public static final void onCancelClick(PhotoSelectorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvAlbum. It works like the camera handler but passes the album view.
     */
    public static final void onConfirmClick(PhotoSelectorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Dismisses without calling the listener.
     */
    public static final void onCloseClick(PhotoSelectorDialog this$0, View it) {
        this$0.dismiss();
    }
}
