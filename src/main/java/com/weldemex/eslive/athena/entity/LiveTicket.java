package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * The ticket the host hands in with the intent: where the live server is and who the user is.
 */
public class LiveTicket implements Serializable {
    private Extra extra;
    private User user;

    public Extra getExtra() {
        return extra;
    }

    public User getUser() {
        return user;
    }

    public static class Extra implements Serializable {
        private String httpUrl;
        private String token;

        public String getHttpUrl() {
            return httpUrl;
        }

        public String getToken() {
            return token;
        }
    }

    public static class User implements Serializable {
        public String role;
        public String nickname;
    }
}
