/*
 * Holds a stream message's data fields as parsed from JSON. With getters only, every field keeps
 * its Java default (null or false) when its key is absent.
 */
package com.weldemex.eslive.athena.entity;

/**
 * The data of a stream message (0102000400011).
 */
public class AthenaMessage {
    private String useFor;
    private String playUrl;
    private String playStream;
    private boolean videoStatusOn;
    private boolean audioStatusOn;
    private boolean complete;

    public String getUseFor() {
        return useFor;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getPlayStream() {
        return playStream;
    }

    public boolean isVideoStatusOn() {
        return videoStatusOn;
    }

    public boolean isAudioStatusOn() {
        return audioStatusOn;
    }

    public boolean isComplete() {
        return complete;
    }
}
