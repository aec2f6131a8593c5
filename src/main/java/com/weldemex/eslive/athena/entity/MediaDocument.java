package com.weldemex.eslive.athena.entity;

import java.util.List;

public class MediaDocument {
    private List<String> images;
    private int page;
    private float delta;
    private float pageBottomPos;

    public List<String> getImages() {
        return images;
    }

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
