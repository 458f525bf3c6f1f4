package com.brivevik.agent.Util;

/**
 * State of a conversation; the values are also the result codes the conversation screen returns.
 */
public enum ConversationStatus {
    OPEN_CHAT(1),
    CLOSED_CHAT(2);

    private final int value;

    ConversationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
