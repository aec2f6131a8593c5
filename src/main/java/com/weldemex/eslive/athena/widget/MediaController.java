/*
 * Builds a bar of three buttons inside an anchor view and shows it for a timed period. Each click
 * forwards to its listener, if one is set, and then restarts the hide timer. show() and hide()
 * flip visibility and fire the shown or hidden listener only on a real change, while a single
 * runnable posted on the bar does the timed hide. The bar keeps its own idea of orientation, which
 * updateStatus() must be told about when the screen actually turns, since the screen button only
 * asks for the opposite one.
 */
package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.weldemex.eslive.R;

/**
 * The player's controller bar, laid over its anchor view: full screen / back to portrait, swap of
 * the main and the floating view, and the camera curtain.
 */
public class MediaController {
    /**
     * Milliseconds the bar stays up after show() or after any button click.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * Starts GONE, so nothing shows until show() is called, and it is only on screen once
     * setAnchorView() has given it a parent.
     */
    private final LinearLayout mBar;
    private final Button mScreenButton;
    private final Button mSwitchButton;
    /**
     * Last orientation known to the bar, read at construction and replaced by updateStatus(); the
     * screen button asks for the opposite of this value.
     */
    private int mOrientation;
    private boolean isShowing;
    private OnShownListener mOnShownListener;
    private OnHiddenListener mOnHiddenListener;
    private OnScreenChangeListener mOnScreenChangeListener;
    private OnScreenSwitchListener mOnScreenSwitchListener;
    private OnVideoCurtainListener mOnVideoCurtainListener;

    /**
     * One shared instance, so removeCallbacks() in show() and hide() cancels exactly the pending
     * hide.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface OnScreenChangeListener {
        void onChange(int desiredOrientation);
    }

    public interface OnScreenSwitchListener {
        void onSwitch();
    }

    public interface OnVideoCurtainListener {
        void onSwitch();
    }

    /**
     * The two flags ask for a seek bar and fast-forward buttons, which a live stream has not.
     */
    public MediaController(Context context, boolean useFastForward, boolean showProgress) {
        mOrientation = context.getResources().getConfiguration().orientation;
        mBar = new LinearLayout(context);
        mBar.setGravity(Gravity.END);
        mBar.setBackgroundResource(R.color.controller_background);
        mBar.setVisibility(View.GONE);
        // Buttons are added in the order screen, switch, camera; gravity END packs them at the end
        // of the row.
        mScreenButton = addButton(context, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnScreenChangeListener != null) {
                    // From landscape it asks for portrait, from anything else for landscape;
                    // mOrientation itself is left as is until updateStatus() runs.
                    mOnScreenChangeListener.onChange(mOrientation == Configuration.ORIENTATION_LANDSCAPE
                            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
                }
                // A click counts as activity: the bar stays, or reappears, for the default
                // timeout.
                show(DEFAULT_TIMEOUT);
            }
        });
        mSwitchButton = addButton(context, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnScreenSwitchListener != null) {
                    mOnScreenSwitchListener.onSwitch();
                }
                show(DEFAULT_TIMEOUT);
            }
        });
        mSwitchButton.setText(R.string.controller_switch);
        Button cameraButton = addButton(context, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnVideoCurtainListener != null) {
                    mOnVideoCurtainListener.onSwitch();
                }
                show(DEFAULT_TIMEOUT);
            }
        });
        cameraButton.setText(R.string.controller_camera);
        // Sets the first button's text from the orientation just read.
        updateStatus(mOrientation);
    }

    private Button addButton(Context context, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setOnClickListener(listener);
        mBar.addView(button);
        return button;
    }

    public void setAnchorView(ViewGroup anchorView) {
        // The bar lies at the bottom at full width; the gravity only takes effect in a FrameLayout
        // parent, and a second call fails because the bar already has a parent.
        anchorView.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the bar and hides it after the timeout in milliseconds.
     */
    public void show(int timeout) {
        // Cancelling first means repeated calls extend the visible time instead of stacking hides:
        // show() at 0 ms and again at 2000 ms hides at 5000 ms.
        mBar.removeCallbacks(mHideRunnable);
        if (!isShowing) {
            isShowing = true;
            mBar.setVisibility(View.VISIBLE);
            if (mOnShownListener != null) {
                mOnShownListener.onShown();
            }
        }
        // Rescheduled even when the bar was already visible.
        mBar.postDelayed(mHideRunnable, timeout);
    }

    public void hide() {
        // A manual hide also cancels the timer, so no later hide fires.
        mBar.removeCallbacks(mHideRunnable);
        // Listeners fire only on a change, so hiding a hidden bar calls nothing.
        if (isShowing) {
            isShowing = false;
            mBar.setVisibility(View.GONE);
            if (mOnHiddenListener != null) {
                mOnHiddenListener.onHidden();
            }
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Follows the screen's orientation: the first button goes full screen from portrait and back
     * from landscape.
     */
    public void updateStatus(int orientation) {
        // Only the text changes here; no listener is called.
        mOrientation = orientation;
        mScreenButton.setText(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.string.controller_portrait : R.string.controller_full_screen);
    }

    public void screenSwitchPerformClick() {
        // Goes through the click listener, so the switch listener runs and the bar shows for the
        // default timeout, as with a tap.
        mSwitchButton.performClick();
    }

    public void screenSwitchSetEnabled(boolean enabled) {
        mSwitchButton.setEnabled(enabled);
    }

    public void setOnShownListener(OnShownListener listener) {
        // One listener per kind: a new one replaces the old, and null turns the callback off.
        mOnShownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        mOnHiddenListener = listener;
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
        mOnScreenChangeListener = listener;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    public void setOnVideoCurtainListener(OnVideoCurtainListener listener) {
        mOnVideoCurtainListener = listener;
    }
}
