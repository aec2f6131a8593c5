/*
 * Reads an IM message's whole msg JSON with Gson and maps its data key to LiveState. LiveState is
 * a flat holder for every field the live signals may carry: ban and class status, the blackboard
 * map, main view, courseware list, sender id, role, text, roles, position and time.
 */
package com.weldemex.eslive.athena.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * An IM message's msg read whole: its data is the live state the message carries.
 */
public class LiveUserEntity {
    /**
     * SerializedName binds the JSON key data to this field. Fields missing from a given message
     * keep their Java defaults, so a 0, 0.0 or null here cannot be told apart from a value that
     * was actually sent.
     */
    @SerializedName("data")
    private LiveState liveState;

    public LiveState getLiveState() {
        return liveState;
    }

    public static class LiveState {
        private int ban;
        private int classStatus;
        private Map<String, String> blackboard;
        private int mainView;
        private List<Courseware> courseWare;
        private String clientId;
        private String role;
        private String text;
        private List<String> roles;
        private float pos;
        private long time;

        public int getBan() {
            return ban;
        }

        public int getClassStatus() {
            return classStatus;
        }

        public Map<String, String> getBlackboard() {
            return blackboard;
        }

        public int getMainView() {
            return mainView;
        }

        public List<Courseware> getCourseWare() {
            return courseWare;
        }

        public String getClientId() {
            return clientId;
        }

        public String getRole() {
            return role;
        }

        public String getText() {
            return text;
        }

        public List<String> getRoles() {
            return roles;
        }

        public float getPos() {
            return pos;
        }

        public long getTime() {
            return time;
        }
    }
}
