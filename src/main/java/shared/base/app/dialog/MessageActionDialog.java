package shared.base.app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.push.BaseDialog;

/**
 * Bottom menu for a chat-room message: its sender as the title, then mute (tvForbidden) and
 * delete (tvDelete). The tapped view goes to the item listener, which tells them apart by id.
 */
public final class MessageActionDialog extends BaseDialog {

    private String title;

    public MessageActionDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }

    public MessageActionDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageActionDialog setOnItemClickListener(View.OnClickListener listener) {
        setClickListener(listener);
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_message_action;
    }

    @Override
    public void initView() {
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.tvTitle)).setText(title);
        }
        View.OnClickListener option = view -> {
            View.OnClickListener listener = getClickListener();
            if (listener != null) {
                listener.onClick(view);
            }
            dismiss();
        };
        findViewById(R.id.tvForbidden).setOnClickListener(option);
        findViewById(R.id.tvDelete).setOnClickListener(option);
        findViewById(R.id.tvCancel).setOnClickListener(view -> dismiss());
        initWindowSize();
    }
}
