// Stand-in for the pull-to-refresh library's base view: a FrameLayout holding the refreshable view.
// A downward drag that starts while the view is at its top calls the refresh listener on release;
// setRefreshing() only marks the view as refreshing, as the callers that then load by themselves
// expect.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float PULL_DISTANCE = 100f;

    private final T mRefreshableView;
    private float mDownY;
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
     * The argument is accepted and ignored: nothing is animated here.
     */
    public final void setRefreshing(boolean doScroll) {
        mRefreshing = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && isPulled(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isPulled(event) && !mRefreshing) {
            mRefreshing = true;
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh(this);
            }
        }
        return true;
    }

    private boolean isPulled(MotionEvent event) {
        return !mRefreshableView.canScrollVertically(-1) && event.getY() - mDownY > PULL_DISTANCE;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
    }
}
