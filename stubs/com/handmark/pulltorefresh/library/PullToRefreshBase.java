// Stand-in for the pull-to-refresh library's base view: a FrameLayout holding the refreshable view.
// There is no pull gesture; setRefreshing() starts a refresh as a pull would.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;

    /**
     * The inner view is built from the same attributes, so it takes the layout's list or grid
     * settings; the id, visibility and padding stay with this wrapper only.
     */
    protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
        super(context, attrs);
        mRefreshableView = refreshableView;
        refreshableView.setId(View.NO_ID);
        refreshableView.setVisibility(View.VISIBLE);
        setPadding(0, 0, 0, 0);
        super.addView(refreshableView, -1,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Children declared inside the wrapper in a layout go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setRefreshing() {
        setRefreshing(true);
    }

    /**
     * Starts refreshing and calls the listener, unless a refresh is already running. The argument
     * is accepted and ignored: nothing is animated here.
     */
    public final void setRefreshing(boolean doScroll) {
        if (!mRefreshing) {
            mRefreshing = true;
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh(this);
            }
        }
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
    }
}
