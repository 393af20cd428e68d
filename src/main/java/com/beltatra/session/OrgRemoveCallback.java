/*
 * Completes /api/Org/Removes, sent by TeamManager.removeBranch. On a non-negative "ret", the group
 * is removed from a freshly fetched team under the save lock, and the caller learns the outcome by
 * the same test.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class OrgRemoveCallback implements ResultCallback {
    final Team team;
    final OrgGroup group;
    final ResultCallback callback;
    final TeamManager teamManager;
    public OrgRemoveCallback(TeamManager teamManager,Team team, OrgGroup group, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.group = group;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        if (success && result != null && result.getIntValue("ret")>=0) {
            Team team2 = TeamManager.getTeam(team.getId(), true);
            team2.lockSaveDB();
            // Unlike the move and add callbacks, this passes the captured group object as is
            // rather than one looked up by id in the refreshed team.
            team2.removeGroup(group);
            team2.unLockSaveDB();
        }
        if (callback != null)
            callback.onResult(success && (result!=null && result.getIntValue("ret")>=0), code, result);
        return true;
    }
}
