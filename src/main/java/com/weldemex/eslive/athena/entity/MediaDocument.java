package com.weldemex.eslive.athena.entity;

import java.util.List;

/**
 * A document's page images, with where it is scrolled to.
 */
public class MediaDocument extends CoursewarePath {
    private List<String> images;

    public List<String> getImages() {
        return images;
    }
}
