/*
 * Shows an informational dialog for a user search with no results. It uses BaseDialog's default
 * theme and has an optional title and an optional label for its single OK button. OK only
 * dismisses; the confirm listener is never called here.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

public final class EmptySearchDialog extends BaseDialog {

    /**
     * When this is null or empty, the layout's title is kept.
     */
    public String title;
    /**
     * When this is null or empty, the layout's OK label is kept.
     */
    public String buttonText;
    public EmptySearchDialog(Context context) {
        super(context);
    }

    private final void onOkClick(View it) {
        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_empty_search_user;
    }

    @Override
    public void initViews() {
        if (!TextUtils.isEmpty(title)){
            TextView titleView = findViewById(ResourceIds.tvTitle);
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(buttonText)){
            TextView okButton = findViewById(ResourceIds.tvOk);
            okButton.setText(buttonText);
        }
        ((TextView)this.findViewById(ResourceIds.tvOk)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onOkClick(it);
            }
        });
    }
    /**
     * Returns this for chaining. The values are read only in initViews, so call this before the
     * dialog builds its views.
     */
    public final EmptySearchDialog setTitleAndButton(String title, String btnTitle) {
        this.title=title;
        this.buttonText=btnTitle;
        return this;
    }


}
