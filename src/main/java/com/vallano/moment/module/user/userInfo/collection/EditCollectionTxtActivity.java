/*
 * Edits the text of a collected message passed in the "data" extra as a MsgBean. initData keeps
 * the starting text, and the text watcher enables the save view only while the edited text differs
 * from it. Saving writes the new content to the database, posts a MsgDeleteEvent carrying the
 * message id and text, shows a toast and closes. Leaving by the back icon or the back key first
 * asks for confirmation and only finishes when the dialog is confirmed.
 */
package com.vallano.moment.module.user.userInfo.collection;

import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.vallano.moment.R;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.core.SuperActivity;
import com.vallano.moment.db.DbDao;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.widget.StatusTextView;

import app.res.ResourceIds;
import app.dialog.ExitLoginDialog;
import app.event.MsgDeleteEvent;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

public final class EditCollectionTxtActivity extends BaseAct {
    /**
     * Set in initData from the intent; onSaveClicked changes and stores this same object.
     */
    public MsgBean msgBean;
    /**
     * Text shown when the screen opened; the save view compares the current text against it.
     */
    public String originalContent;

    public static final String getOriginalContent(EditCollectionTxtActivity $this) {
        return $this.originalContent;
    }

    /**
     * The selected state of tvSave acts as the enabled flag, so with unchanged text the click does
     * nothing. The EditText is read twice, once for the bean and once for the event, and gives the
     * same string because nothing runs in between.
     */
    public static final void onSaveClicked(EditCollectionTxtActivity activity, View view) {
        if (((StatusTextView) activity.findViewById(ResourceIds.tvSave)).isSelected()) {
            activity.msgBean.setContent(((EditText) activity.findViewById(ResourceIds.etContent)).getText()
                .toString());
            DbDao dao = DbDao.Companion.getInstance(activity.getApplicationContext());
            dao.updateCollectionMsg(activity.msgBean);
            EventBus eventBus = EventBus.getDefault();
            String mid = activity.msgBean.getMid();
            String content = ((EditText) activity.findViewById(ResourceIds.etContent)).getText()
                .toString();
            eventBus.post(new MsgDeleteEvent(1, mid, content));
            SuperActivity.showToast$default(activity, "保存成功", 0, 2, (Object) null);
            activity.finish();
        }

    }

    public static final void onDiscardClicked(EditCollectionTxtActivity activity, View view) {
        ExitLoginDialog
            .setTitleAndButtonDefault(new ExitLoginDialog(activity), "是否放弃编辑？", (String) null, 2,
                (Object) null)
            .setConfirmListener((v) -> finishAfterDiscard(activity, v))
            .show();
    }

    public static final void finishAfterDiscard(EditCollectionTxtActivity activity, View it) {
        activity.finish();
    }

    public static final void finishAfterBackDiscard(EditCollectionTxtActivity activity, View it) {
        activity.finish();
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initListeners() {
        ((EditText) this.findViewById(ResourceIds.etContent)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                StatusTextView saveView = (StatusTextView) EditCollectionTxtActivity.this
                    .findViewById(ResourceIds.tvSave);
                String original = EditCollectionTxtActivity.getOriginalContent(
                    EditCollectionTxtActivity.this);
                Intrinsics.checkNotNull(s);
                // Selected exactly when the text differs from the original. For example, with
                // original "abc", typing "abcd" selects it and deleting back to "abc" deselects
                // it, so reverting all edits disables saving.
                saveView.setSelected(!Intrinsics.areEqual(original, s.toString()));
            }
        });
        ((StatusTextView) this.findViewById(ResourceIds.tvSave)).setOnClickListener(
            (view) -> onSaveClicked(EditCollectionTxtActivity.this, view));
        ((ImageView) this.findViewById(ResourceIds.back)).setOnClickListener(
            (view) -> onDiscardClicked(EditCollectionTxtActivity.this, view));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_collection_txt;
    }

    @Override
    public void initData() {
        // The extra must hold a MsgBean, because any other Parcelable fails the cast. A missing
        // extra leaves a null bean, and the getContent call below then throws.
        Parcelable data = this.getIntent().getParcelableExtra("data");
        MsgBean msgBean = (MsgBean) data;
        this.msgBean = msgBean;

        this.originalContent = msgBean.getContent();
        ((EditText) this.findViewById(ResourceIds.etContent)).setText(this.originalContent);
        EditText editText = (EditText) this.findViewById(ResourceIds.etContent);
        String content = this.originalContent;
        Intrinsics.checkNotNull(content);
        // Puts the cursor after the last character; checkNotNull throws if the message had no
        // content.
        editText.setSelection(content.length());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed and replaced by the same discard dialog as the back icon,
        // so the system back never closes the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitLoginDialog
                .setTitleAndButtonDefault(new ExitLoginDialog(this), "是否放弃编辑？", (String) null, 2,
                    (Object) null)
                .setConfirmListener((v) -> finishAfterBackDiscard(EditCollectionTxtActivity.this, v))
                .show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
