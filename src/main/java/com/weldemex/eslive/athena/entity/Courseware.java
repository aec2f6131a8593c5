/*
 * Names one courseware entry by its media id, with an integer opened value.
 */
package com.weldemex.eslive.athena.entity;

public class Courseware {
    private String mediaId;
    private int opened;

    public String getMediaId() {
        return mediaId;
    }

    public int getOpened() {
        return opened;
    }
}
