/*
 * Draws one stroke on a given canvas with an anti-aliased stroke paint that has round caps and
 * joins. Its fractional points are scaled by a width and height set through setRatio.
 */
package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

/**
 * A pen stroke through points given as x,y fractions of the surface.
 */
public class PaintAction {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Canvas mCanvas;
    private final List<Float> mPoints;
    /**
     * Defaults of 1 leave the points as raw fractions unless setRatio is called before draw.
     */
    private float mWidth = 1;
    private float mHeight = 1;

    PaintAction(int color, float thickness, Canvas canvas, List<Float> points) {
        mPaint.setColor(color);
        mPaint.setStrokeWidth(thickness);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mCanvas = canvas;
        mPoints = points;
    }

    /**
     * Sets the surface size in pixels that the fractions are scaled to.
     */
    public PaintAction setRatio(float width, float height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /**
     * Moves to the first point, then draws a line to every full x,y pair, the first pair included,
     * and ignores an odd trailing value. With a 1000 by 500 surface, the points [0.1, 0.2, 0.5,
     * 0.4] give a line from (100, 100) to (500, 200).
     */
    public void draw() {
        Path path = new Path();
        path.moveTo(mPoints.get(0) * mWidth, mPoints.get(1) * mHeight);
        for (int i = 0; i + 1 < mPoints.size(); i += 2) {
            path.lineTo(mPoints.get(i) * mWidth, mPoints.get(i + 1) * mHeight);
        }
        mCanvas.drawPath(path, mPaint);
    }
}
