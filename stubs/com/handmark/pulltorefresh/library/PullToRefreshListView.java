// Stand-in for the pull-to-refresh library's PullToRefreshListView: holds a real ListView whose first
// row is the library's (here empty) loading header, so list positions count that row.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    /**
     * Like the library's, the list's first row is the (empty, unselectable) refresh header, so
     * the callers' item positions count it.
     */
    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs, new ListView(context, attrs));
        getRefreshableView().addHeaderView(new FrameLayout(context), null, false);
    }
}
