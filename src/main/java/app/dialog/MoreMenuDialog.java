/*
 * Shows a three-entry popup menu placed horizontally 152dp from the right edge at a caller-chosen
 * height. Each entry calls the click listener with its view and then dismisses. The dismiss
 * override calls the listener again with a null view, so the listener runs twice per entry tap and
 * must accept null.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;
import app.media2.MediaHelper;

public final class MoreMenuDialog extends BaseDialog {

    public MoreMenuDialog(Context context) {
        super(context, R.style.CenterAnimDialog);
    }

    /**
     * Adjusts the window attributes directly, so call it after construction and before show. The x
     * offset is the screen width minus 152dp, rounded to the nearest pixel. For example, 1080px
     * minus 456px at density 3 gives 624.
     */
    public final MoreMenuDialog setPositionY(int positionY) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setGravity(51);

        float screenWidth = MediaHelper.Companion.getScreenWidth(getContext());
        attributes.x = (int) (((screenWidth - MediaHelper.Companion.dpToPx(getContext(), 152.0f))) + 0.5f);
        attributes.y = positionY;

        getWindow().setAttributes(attributes);
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_more_menu;
    }

    @Override
    public void dismiss() {
        // The null argument lets the listener tell a plain close from an entry tap. This also
        // fires when the dialog is closed from outside the entries.
        super.dismiss();
        View.OnClickListener clickListener = getClickListener();
        if (clickListener != null) {
            clickListener.onClick(null);
        }
    }

    @Override
    public void initView() {
        ((LinearLayout) findViewById(ResourceIds.llMenuFirst)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        ((LinearLayout) findViewById(ResourceIds.llMenuSecond)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        ((LinearLayout) findViewById(ResourceIds.llMenuThird)).setOnClickListener(view -> {
            View.OnClickListener clickListener = getClickListener();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
            dismiss();
        });

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
