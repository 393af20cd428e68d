/*
 * Completes /api/Org/Moves, sent by TeamManager.moveBranch. On a non-negative "ret", both groups
 * are looked up by id in a freshly fetched team and moveGroup is applied under the save lock. The
 * caller is told success only if the same "ret" test passed.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class OrgMoveCallback implements ResultCallback {
    final Team team;
    final OrgGroup fromGroup;
    final OrgGroup toGroup;
    final ResultCallback callback;
    final TeamManager teamManager;
    public OrgMoveCallback(TeamManager teamManager,Team team, OrgGroup fromGroup, OrgGroup toGroup, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.fromGroup = fromGroup;
        this.toGroup = toGroup;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        if (success && result != null && result.getIntValue("ret")>=0) {
            Team team2 = TeamManager.getTeam(team.getId(), true);
            OrgGroup g1 = team2.getGroup(fromGroup.getId());
            OrgGroup g2 = team2.getGroup(toGroup.getId());
            // If either group is gone from the refreshed team, nothing moves locally, yet the
            // caller can still be told true.
            if (g1 != null && g2 != null) {
                team2.lockSaveDB();
                team2.moveGroup(g1, g2);
                team2.unLockSaveDB();
            }
        }
        if (callback != null)
            callback.onResult(success && (result!=null && result.getIntValue("ret")>=0), code, result);

        return true;
    }
}
