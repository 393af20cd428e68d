package com.beltatra.session;

import com.beltatra.data.TeamCache;
import com.beltatra.data.TeamDatabase;

/**
 * The account's stored teams: the rows of the team database and the Team objects held in memory
 * with their member lists. Used when the login info says the user is in no team.
 */
public final class TeamStore {
    private TeamStore() {
    }

    /**
     * Deletes every team row of the current account's database.
     */
    public static void clearTeams() {
        TeamDatabase db = TeamCache.getInstance().getDbHelper();
        db.lockWrite();
        try {
            db.openWritableDatabase().delete(TeamDatabase.TABLE, null, null);
        } finally {
            db.unlockWrite();
        }
    }

    /**
     * Drops the cached Team objects, and with them their member lists and versions.
     */
    public static void clearMembers() {
        TeamManager.clearCache();
    }
}
