// Stand-in for the sliding-menu library: a horizontal LinearLayout that holds the menu beside the
// activity's content. The menu is always on the left and is shown or hidden at once (no sliding,
// no touch gestures).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private View mMenu;
    private int mBehindWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    public SlidingMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // A baseline pass would measure the content without a width, which the action bar refuses.
        setBaselineAligned(false);
    }

    /**
     * Only the left menu exists here.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setFadeDegree(float degree) {
    }

    /**
     * Takes the window's whole content (the decor view's child), puts it beside the menu inside
     * this view, and puts this view into the decor view in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW) {
            throw new IllegalArgumentException("Only SLIDING_WINDOW is supported");
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        decor.addView(this, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu layout, hidden until toggled.
     */
    public void setMenu(int layoutResId) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        mMenu.setVisibility(View.GONE);
        addView(mMenu, 0, new LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
        if (mMenu != null) {
            mMenu.getLayoutParams().width = mBehindWidth;
            mMenu.requestLayout();
        }
    }

    public void toggle() {
        toggle(true);
    }

    /**
     * Shows the menu if hidden, hides it if shown. Nothing is animated.
     */
    public void toggle(boolean animate) {
        if (mMenu != null) {
            mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }
}
