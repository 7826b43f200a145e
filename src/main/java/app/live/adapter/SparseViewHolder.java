/*
 * Looks up child views of a RecyclerView row by id and keeps them in a SparseArray, so each id
 * normally goes through findViewById only on its first request.
 */
package app.live.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class SparseViewHolder extends RecyclerView.ViewHolder {
    public SparseArray<View> viewCache = new SparseArray<>();

    public SparseViewHolder(View itemView) {
        super(itemView);
    }

    public ImageView findImage(int viewId) {
        return (ImageView)this.findCachedView(viewId);
    }

    public TextView findText(int viewId) {
        return (TextView)this.findCachedView(viewId);
    }

    public View findView(int viewId) {
        return this.findCachedView(viewId);
    }

    /**
     * A missing id stores null and is searched again on every call; the unchecked cast means a
     * wrong view type fails with a ClassCastException at the caller.
     */
    public <T extends View> T findCachedView(int viewId) {
        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return (T)view;
    }
}
