/*
 * Carries a live room entry as read from the server's JSON: the room, the user's client id, name
 * and role, three conversation numbers, and the socket token with its server list. It is
 * Serializable, the nested token included, so it can travel in a Bundle or an Intent.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The entry of a live room; the server answers {} for a ticket it does not know or a class that
 * has ended.
 */
public class EntryParams implements Serializable {
    private String roomNo;
    private String clientId;
    private String clientName;
    private String currentRole;
    private String conversationNo;
    private String normalConversationNo;
    private String chatConversationNo;
    private SocketToken socketToken;

    /**
     * Returns true when the room number, client id or socket token is missing, as with the {}
     * answer where every field stays null. The name, role and conversation numbers are not
     * checked.
     */
    public boolean isNull() {
        return roomNo == null || clientId == null || socketToken == null;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCurrentRole() {
        return currentRole;
    }

    public String getConversationNo() {
        return conversationNo;
    }

    public String getNormalConversationNo() {
        return normalConversationNo;
    }

    public String getChatConversationNo() {
        return chatConversationNo;
    }

    public SocketToken getSocketToken() {
        return socketToken;
    }

    public static class SocketToken implements Serializable {
        private String token;
        private List<String> servers;

        public String getToken() {
            return token;
        }

        public List<String> getServers() {
            return servers;
        }
    }
}
