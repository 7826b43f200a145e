/*
 * Shows a full-width, non-cancelable dialog that sends the user to this app's system details page
 * to grant permissions. Two optional rows are shown according to flags stored by
 * setItemVisibility, which must be called before the views are built. Both flags default to false,
 * so if setItemVisibility is never called both rows are hidden. Tapping the settings row opens the
 * settings page without dismissing the dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class PermissionSetDialog extends BaseDialog   {
    public boolean showFirstItem;
    public boolean showSecondItem;
    public PermissionSetDialog(Context context) {
        super(context);
    }

    private final void onSettingsClick(View it) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Uri.fromParts builds "package:<name>", the form the APPLICATION_DETAILS_SETTINGS action
        // takes to pick the app.
        Uri uri = Uri.fromParts("package", this.getContext().getPackageName(), null);
        intent.setData(uri);
        this.getContext().startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_permission_set;
    }

    @Override
    public void initViews() {
        this.setCancelable(false);

            ((RelativeLayout)this.findViewById(ResourceIds.rlSettings)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    onSettingsClick(it);
                }

            });

            // A row is hidden whenever its flag is false, so a row is shown only when
            // setItemVisibility was called with true for it.
            if (!showFirstItem){
                RelativeLayout weChatLayout =(RelativeLayout)this.findViewById(ResourceIds.rlFirstItem);
                weChatLayout.setVisibility(View.GONE);
            }
            if (!showSecondItem){
                RelativeLayout photoLayout = (RelativeLayout)this.findViewById(ResourceIds.rlSecondItem);
                photoLayout.setVisibility(View.GONE);
            }
        // Color 0 is fully transparent, so only the layout's own background is drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Window window = this.getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // getAttributes hands back the window's parameters. Setting width to the display width and
        // passing them to setAttributes is what makes the window stretch edge to edge.
        params.width = display.getWidth();
        this.getWindow().setAttributes(params);

    }
    /**
     * Returns this for chaining. The flags are read only in initViews.
     */
    public final PermissionSetDialog setItemVisibility(boolean showFirstItem, boolean showSecondItem) {
        this.showFirstItem = showFirstItem;
        this.showSecondItem = showSecondItem;
        return this;
    }



}
