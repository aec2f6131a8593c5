/*
 * Stand-in for the immersive status bar library (not served): with(activity) ... init() makes the
 * status bar transparent and, with keyboardEnable, resizes the window for the soft keyboard;
 * destroy() forgets the activity.
 */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public class ImmersionBar {
    private static final Map<Activity, ImmersionBar> BARS = new WeakHashMap<>();

    private final Activity mActivity;
    private boolean isKeyboardEnable;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
    }

    public static synchronized ImmersionBar with(Activity activity) {
        ImmersionBar bar = BARS.get(activity);
        if (bar == null) {
            bar = new ImmersionBar(activity);
            BARS.put(activity, bar);
        }
        return bar;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        isKeyboardEnable = enable;
        return this;
    }

    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        if (isKeyboardEnable) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void destroy() {
        synchronized (ImmersionBar.class) {
            BARS.remove(mActivity);
        }
    }
}
