/*
 * Binds a list to a RecyclerView in three zones of adapter positions: an optional header at
 * position 0, one row per data item, then an optional load-more footer. Position arithmetic in
 * headerCount, dataCount and getItemViewType decides which zone a position falls in. setLoadState
 * and setLoadMoreView change what is shown and redraw everything. onBindViewHolder asks for more
 * data when the footer is bound in the READY state, guarded by a loading flag that setLoadState
 * resets. Holders are built by reflection from the subclass's second type argument.
 */
package com.vallano.moment.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * RecyclerView adapter over a list: one row layout bound by convert, an optional header view
 * before the rows and an optional load-more footer after them. Click callbacks and the row's
 * itemView tag carry the index into the data list.
 */
public abstract class BaseQuickAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** READY: footer shown, reaching it asks for more. NULLDATA: footer shown, nothing asked. EMPTY, GONE: no footer. */
    public enum ELoadState { EMPTY, GONE, NULLDATA, READY }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FOOTER = 2;

    protected final Context mContext;
    protected final int layoutId;
    /**
     * May be null, which counts as zero rows; it is read live, so changes to the list show after a
     * notify call.
     */
    protected List<T> mData;
    private final View headerView;
    private View footerView;
    private ELoadState loadState = ELoadState.GONE;
    /**
     * Set when onLoadMore is requested and cleared only by setLoadState. The listener must call
     * setLoadState once loading ends, or no further load is asked for.
     */
    private boolean loading;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnLoadMoreListener loadMoreListener;

    public BaseQuickAdapter(Context context, int layoutId, List<T> data) {
        this(context, layoutId, data, null);
    }

    public BaseQuickAdapter(Context context, int layoutId, List<T> data, View headerView) {
        this.mContext = context;
        this.layoutId = layoutId;
        this.mData = data;
        this.headerView = headerView;
    }

    public abstract void convert(VH holder, T item);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /** Sets the footer shown after the rows; a grid gives it the full row width. */
    public void setLoadMoreView(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, View footer) {
        this.footerView = footer;
        // A grid would otherwise give header and footer one cell. They get the full span count,
        // and rows still ask the lookup that was installed before.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup old = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_ITEM ? old.getSpanSize(position) : grid.getSpanCount();
                }
            });
        }
        notifyDataSetChanged();
    }

    public void setLoadState(ELoadState state) {
        this.loadState = state;
        this.loading = false;
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    private boolean footerShown() {
        return footerView != null && (loadState == ELoadState.READY || loadState == ELoadState.NULLDATA);
    }

    private int dataCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemCount() {
        // For example, a header, three items and a READY footer give 5: position 0 is the header,
        // positions 1 to 3 are items 0 to 2, and position 4 is the footer.
        return headerCount() + dataCount() + (footerShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        // Any position past the data counts as footer; RecyclerView only asks for positions below
        // getItemCount.
        return position - headerCount() < dataCount() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        } else {
            // Header and footer are single shared views. A view can have only one parent, so the
            // shared view is detached from any earlier parent before a new holder wraps it.
            view = viewType == TYPE_HEADER ? headerView : footerView;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return createHolder(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_FOOTER) {
            // Rebinding the footer, for example while scrolling, triggers no second request until
            // setLoadState clears loading.
            if (loadState == ELoadState.READY && !loading && loadMoreListener != null) {
                loading = true;
                // Posting runs the listener after the bind pass, so a listener that changes data
                // or calls setLoadState does not notify the adapter in the middle of a layout.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreListener.onLoadMore();
                    }
                });
            }
            return;
        }
        if (type == TYPE_HEADER) {
            return;
        }
        // The header shifts positions by one, so position 3 with a header is data index 2.
        final int index = position - headerCount();
        holder.itemView.setTag(index);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, index);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener == null) {
                    // Returning false leaves the long press unconsumed when nobody listens.
                    return false;
                }
                itemLongClickListener.onItemLongClick(v, index);
                return true;
            }
        });
        convert(holder, mData.get(index));
    }

    /** Builds the holder class named by the subclass's type argument through its (View) constructor. */
    @SuppressWarnings("unchecked")
    private VH createHolder(View view) {
        try {
            // Walks up from the runtime class to the class that extends BaseQuickAdapter with type
            // arguments. It then takes the second argument and calls that class's public
            // constructor taking a View.
            Type type = getClass();
            while (type != null) {
                Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
                Type parent = raw.getGenericSuperclass();
                if (parent instanceof ParameterizedType && ((ParameterizedType) parent).getRawType() == BaseQuickAdapter.class) {
                    Type holderType = ((ParameterizedType) parent).getActualTypeArguments()[1];
                    Class<?> holderClass = (Class<?>) (holderType instanceof ParameterizedType ? ((ParameterizedType) holderType).getRawType() : holderType);
                    return (VH) holderClass.getConstructor(View.class).newInstance(view);
                }
                type = parent;
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Raised, for example, when the holder argument is a type variable, whose cast to
            // Class fails, or when the holder has no public View constructor, as with a non-static
            // inner class.
            throw new IllegalStateException("Cannot create view holder for " + getClass(), e);
        }
        // Reached when no superclass supplies BaseQuickAdapter's type arguments, as with a raw
        // subclass.
        throw new IllegalStateException("No view holder type on " + getClass());
    }
}
