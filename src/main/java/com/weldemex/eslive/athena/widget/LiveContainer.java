package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Holds the main view or the floating window. A child with a width of wrap_content may be wider
 * than the container (the blackboard strip). Placed directly in the screen's root, it is the
 * floating window and can be dragged; it stays where it is dropped.
 */
public class LiveContainer extends FrameLayout {
    private float mDownX;
    private float mDownY;

    public LiveContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        if (child.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            parentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(getParent() instanceof RelativeLayout)) {
            return super.onTouchEvent(event);
        }
        View parent = (View) getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animate().cancel();
                mDownX = event.getRawX() - getX();
                mDownY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setX(Math.max(0, Math.min(event.getRawX() - mDownX, parent.getWidth() - getWidth())));
                setY(Math.max(0, Math.min(event.getRawY() - mDownY, parent.getHeight() - getHeight())));
                return true;
            default:
                return true;
        }
    }
}
