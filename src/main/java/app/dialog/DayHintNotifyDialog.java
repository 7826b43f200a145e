/*
 * Shows the daily prompt asking the user to turn on notifications, with a checkbox to stop future
 * prompts. Prompt state is kept in preferences keyed by the current App.userId. Building the views
 * records today's day stamp under the isRequestNotification key. Both buttons save the checkbox
 * state under the ignoreNotification key before dismissing. Only Confirm also calls the confirm
 * listener. The dialog is not cancelable, so one of the two buttons is the only way out.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.core.App;

import app.res.ResourceIds;
import app.media2.PrefsUtil;
import app.media2.TimeUtil;
import app.push.BaseDialog;

/**
 * @desc : 每天进入app提示语通知
 */
public final class DayHintNotifyDialog extends BaseDialog {

    public DayHintNotifyDialog(Context context) {
        super(context, R.style.CenterDialog);
    }

    private final void onDismissClick(View root) {
        // Cancel still persists the checkbox, so choosing "don't remind" and cancelling is
        // remembered.
        PrefsUtil.putBoolean(this.getContext(), "ignoreNotification" + App.userId, ((LinearLayout)this.findViewById(ResourceIds.llCheck)).isSelected());
        this.dismiss();
    }

    private final void onAcceptClick(View it) {
        // The flag is written before the listener runs, so a listener that reads the preference
        // sees the user's latest choice.
        PrefsUtil.putBoolean(this.getContext(), "ignoreNotification" + App.userId, ((LinearLayout)this.findViewById(ResourceIds.llCheck)).isSelected());
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_day_hint_open_notify;
    }

    @Override
    public void initViews() {
        this.setCancelable(false);
        // The stamp is written as soon as the views are built, not when a button is tapped, so
        // just showing the dialog counts as today's request.
        PrefsUtil.putLong( this.getContext(), "isRequestNotification" + App.userId, TimeUtil.toDayStamp(System.currentTimeMillis()));

        ((LinearLayout)this.findViewById(ResourceIds.llCheck)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The checkbox is the selected state of llCheck itself; each tap flips it, and the
                // buttons read it back.
                view.setSelected(!view.isSelected());
            }

        });
        ((TextView)this.findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
               onDismissClick(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvConfirm)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onAcceptClick(it);
            }
        });
        this.onViewsInitialized();
    }


}
