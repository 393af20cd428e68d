/*
 * Completes /api/Org/UpdateBranch, sent by TeamManager.updateBranch. On transport success, the
 * group is found by id in a freshly fetched team and renamed under the save lock, and then the
 * caller hears the outcome.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class UpdateBranchCallback implements ResultCallback {
    final Team team;
    final OrgGroup group;
    final String name;
    final ResultCallback callback;
    final TeamManager teamManager;
    public UpdateBranchCallback(TeamManager teamManager,Team team, OrgGroup group, String name, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.group = group;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result)  {
        // Only transport success is checked, unlike the add, move and remove callbacks, which also
        // require a non-negative "ret".
        if (success) {
            Team team2 = TeamManager.getTeam(team.getId(), true);
            OrgGroup group2 = team2.getGroup(group.getId());
            // A group missing from the refreshed team is not renamed, yet the caller is still told
            // success.
            if (group2 != null) {
                team2.lockSaveDB();
                group2.setName(name);
                team2.unLockSaveDB();
            }
        }
        if (callback != null)
            callback.onResult(success, code, result);
        return true;
    }
}
