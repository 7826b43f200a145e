/*
 * Ties the project's BaseQuickAdapter to SparseViewHolder rows and forwards both constructors
 * unchanged. setEmptyState, onLoadComplete and onItemRemoved have empty bodies, and the attach and
 * detach overrides only call super, so any behavior there must come from a subclass.
 */
package app.live.adapter;

import android.content.Context;
import android.view.View;

import com.vallano.moment.core.adapter.BaseQuickAdapter;

import java.util.List;

public abstract class ViewHolderAdapter<T> extends BaseQuickAdapter<T, SparseViewHolder> {
    public ViewHolderAdapter(Context context, int layoutId, List<T> data) {
        super(context, layoutId, data);
    }

    public ViewHolderAdapter(Context context, int layoutId, List<T> data, View view) {
        super(context, layoutId, data, view);
    }

    public void setEmptyState(boolean enabled) {
    }

    public void onLoadComplete() {
    }

    @Override
    public void onViewAttachedToWindow(SparseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(SparseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void onItemRemoved(T data) {
    }
}
