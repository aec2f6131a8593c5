package com.weldemex.eslive.athena.entity;

/**
 * Where a document is scrolled to: its page, the visible portion and the page bottom position.
 */
public class CoursewarePath {
    private int page;
    private float delta;
    private float pageBottomPos;

    public int getPage() {
        return page;
    }

    public float getDelta() {
        return delta;
    }

    public float getPageBottomPos() {
        return pageBottomPos;
    }
}
