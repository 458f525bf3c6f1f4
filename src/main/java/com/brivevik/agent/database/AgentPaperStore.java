package com.brivevik.agent.database;

import io.paperdb.Paper;

/**
 * The chat's persistent store, kept in Paper's default book; Paper.init must have run
 * (FuguConfig.initReseller does it).
 */
public class AgentPaperStore {

    private static final String KEY_USER_DATA = "agent_user_data";

    private AgentPaperStore() {
    }

    /**
     * The signed-in user's credentials, or null when nobody has signed in.
     */
    public static AgentUserData getUserData() {
        return Paper.book().read(KEY_USER_DATA);
    }

    public static void saveUserData(AgentUserData userData) {
        Paper.book().write(KEY_USER_DATA, userData);
    }
}
