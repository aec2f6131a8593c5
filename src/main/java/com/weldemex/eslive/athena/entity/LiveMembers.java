/*
 * Lists a room's members as parsed from the members answer. A member's role can be changed after
 * parsing through setCurrentRole, the only setter here.
 */
package com.weldemex.eslive.athena.entity;

import java.util.List;

public class LiveMembers {
    private List<Member> members;

    public List<Member> getMembers() {
        return members;
    }

    public static class Member {
        private String clientId;
        private String currentRole;

        public String getClientId() {
            return clientId;
        }

        public String getCurrentRole() {
            return currentRole;
        }

        public void setCurrentRole(String currentRole) {
            this.currentRole = currentRole;
        }
    }
}
