/*
 * Shows a full-screen menu of actions for a saved item, with options that vary by the item's type.
 * initViews reads type to hide or show options, so setType must be called before the views are
 * built. Edit, Forward, Copy, Delete, Save and Send all pass the tapped view to the single confirm
 * listener and then dismiss. The listener therefore has to tell the actions apart from the view it
 * receives, for example by its id. Cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

/**
 * @desc : 收藏页面的dialog
 */
public final class CollectionDialog extends BaseDialog {
    /**
     * Any type other than img, video, voice or file, including this default, leaves every option
     * as the layout declares it.
     */
    public String type = "txt";

    public CollectionDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }

    /**
     * All six option handlers behave the same; the only difference reaching the listener is which
     * TextView is passed as it.
     */
    private final void onOption1Click(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    private final void onOption2Click(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();

    }

    private final void onOption3Click(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();

    }

    private final void onOption4Click(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    private final void onOption5Click(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    private final void onCancelClick(View it) {
        this.dismiss();
    }

    private final void onOption6Click(View it) {
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_collection;
    }

    @Override
    public void initViews() {
        // For "img" or "video", Edit and Copy are hidden and Save is shown. For "voice" or "file",
        // Edit, Copy and Forward are hidden, and Save keeps whatever visibility the layout gives
        // it. Listeners are still attached to hidden views below, but a view that is GONE cannot
        // be tapped.
        if("img".equals(this.type) || "video".equals(this.type)) {
            ((TextView)this.findViewById(R.id.tvEdit)).setVisibility(View.GONE);
            ((TextView)this.findViewById(R.id.tvCopy)).setVisibility(View.GONE);
            ((TextView)this.findViewById(R.id.tvSave)).setVisibility(View.VISIBLE);
        } else if("voice".equals(this.type) || "file".equals(this.type)) {
            ((TextView)this.findViewById(R.id.tvEdit)).setVisibility(View.GONE);
            ((TextView)this.findViewById(R.id.tvCopy)).setVisibility(View.GONE);
            ((TextView)this.findViewById(R.id.tvForward)).setVisibility(View.GONE);

        }

        ((TextView)this.findViewById(R.id.tvEdit)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOption1Click(it);
            }
        });
        ((TextView)this.findViewById(R.id.tvForward)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOption2Click(it);
            }
        });
        ((TextView)this.findViewById(R.id.tvCopy)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOption3Click(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvDelete)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOption4Click(it);
            }
        });
        ((TextView)this.findViewById(R.id.tvSave)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOption5Click(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onCancelClick(it);
            }
        });
        ((TextView)this.findViewById(R.id.tvSend)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOption6Click(it);
            }
        });
        this.onFullViewsInitialized();
    }

    /**
     * Returns this so it can be chained. It changes the menu only if it is called before initViews
     * runs.
     */
    public final CollectionDialog setType(String type) {
        this.type = type;
        return this;
    }
}
