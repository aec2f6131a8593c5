package com.weldemex.eslive.athena.entity;

/**
 * One chat line: received from another member, or sent by the user. Its time is not shown.
 */
public class ChatMessageEntity {
    private final boolean received;
    private final String role;
    private final String name;
    private final String text;

    public ChatMessageEntity(boolean received, String role, String name, String text, long time) {
        this.received = received;
        this.role = role;
        this.name = name;
        this.text = text;
    }

    public boolean isReceived() {
        return received;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
