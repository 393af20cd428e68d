/*
 * Completes /api/Org/SetUserDuty, sent by TeamManager.setUserDuty. On transport success, the duty
 * string is recorded for the contact in the given group of a freshly fetched team, and then the
 * caller hears the outcome.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class SetUserDutyCallback implements ResultCallback {
    final Team team;
    final OrgGroup group;
    final Contact contact;
    final String duty;
    final ResultCallback callback;
    final TeamManager teamManager;
    public SetUserDutyCallback(TeamManager teamManager,Team team, OrgGroup group, Contact contact, String duty, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.group = group;
        this.contact = contact;
        this.duty = duty;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        if(success) {
            Team team2 = TeamManager.getTeam(team.getId(), true);
            team2.lockSaveDB();
            // Duties are keyed by group id and user id, matching what parseGroup fills from each
            // post's "D". The save lock keeps saveTeam from writing mid-update.
            team2.getUserTeamDuties().addDuty(group.getId(), contact.userId, duty);
            team2.unLockSaveDB();
        }
        if(callback!=null)
            callback.onResult(success, code, result);
        return true;
    }
}
