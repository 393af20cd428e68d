package com.beltatra.data;

import com.beltatra.model.Team;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Runs on the team cache's executor after a team left the cache: deletes its row.
 */
public final class TeamSaveTask implements Runnable {
    private final TeamDatabase dbHelper;
    private final Team team;

    public TeamSaveTask(TeamCache cache, TeamDatabase dbHelper, Team team) {
        this.dbHelper = dbHelper;
        this.team = team;
    }

    @Override
    public void run() {
        dbHelper.lockWrite();
        try {
            SQLiteDatabase db = dbHelper.openWritableDatabase();
            db.delete("team", "teamID = ?", new String[]{String.valueOf(team.getId())});
        } finally {
            dbHelper.unlockWrite();
        }
    }
}
