package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;

import com.weldemex.eslive.athena.entity.BrushPath;

public class PaintFactory {
    public static final String TYPE_PEN = "pen";

    /**
     * The action that draws the path, or null for a path of a kind it cannot draw.
     */
    public static PaintAction createPaint(int color, float thickness, Canvas canvas, BrushPath brushPath) {
        if (TYPE_PEN.equals(brushPath.getType()) && brushPath.getPoints() != null
                && brushPath.getPoints().size() >= 2) {
            return new PaintAction(color, thickness, canvas, brushPath.getPoints());
        }
        return null;
    }
}
