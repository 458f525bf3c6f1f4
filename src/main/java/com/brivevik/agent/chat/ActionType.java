package com.brivevik.agent.chat;

/**
 * Status codes of the chat server's answers.
 */
public enum ActionType {
    ACTION_COMPLETE(200);

    private final int value;

    ActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
