package com.weldemex.eslive.athena.entity;

import java.util.List;

/**
 * A stroke: its points are x,y pairs as fractions of the surface, its thickness a fraction of the
 * surface height.
 */
public class BrushPath {
    private int page;
    private String type;
    private String color;
    private float thick;
    private List<Float> points;

    public int getPage() {
        return page;
    }

    public String getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public float getThick() {
        return thick;
    }

    public List<Float> getPoints() {
        return points;
    }
}
