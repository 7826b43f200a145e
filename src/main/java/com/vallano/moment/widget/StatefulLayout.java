package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallano.moment.R;

/**
 * Layout whose XML children are the content, with loading, empty and error views laid over them.
 * The loading view is translucent and swallows touches; the empty and error views cover the
 * content. The error view holds tvRetry, the empty view tvEmpty.
 */
public class StatefulLayout extends FrameLayout {

    public enum State { CONTENT, LOADING, EMPTY, ERROR }

    private State state = State.CONTENT;
    private View loadingView;
    private View emptyView;
    private View errorView;

    public StatefulLayout(Context context) {
        this(context, null, 0);
    }

    public StatefulLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatefulLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureStateViews();
    }

    private void ensureStateViews() {
        if (loadingView != null) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(R.layout.layout_trans_states, this, true);
        loadingView = findViewById(R.id.transLoading);
        emptyView = findViewById(R.id.transEmpty);
        errorView = findViewById(R.id.transError);
        // Kept above content children that carry elevation, such as buttons.
        float z = 100 * getResources().getDisplayMetrics().density;
        loadingView.setTranslationZ(z);
        emptyView.setTranslationZ(z);
        errorView.setTranslationZ(z);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        ensureStateViews();
        this.state = state;
        loadingView.setVisibility(state == State.LOADING ? VISIBLE : GONE);
        emptyView.setVisibility(state == State.EMPTY ? VISIBLE : GONE);
        errorView.setVisibility(state == State.ERROR ? VISIBLE : GONE);
    }

    public void showLoading() {
        setState(State.LOADING);
    }

    public void hideLoading() {
        setState(State.CONTENT);
    }

    public void showContent() {
        setState(State.CONTENT);
    }

    public void showEmpty() {
        setState(State.EMPTY);
    }

    public void showError() {
        setState(State.ERROR);
    }

    public void showNetworkError() {
        setState(State.ERROR);
        ((TextView) findViewById(R.id.tvError)).setText(R.string.string_net_error);
    }
}
