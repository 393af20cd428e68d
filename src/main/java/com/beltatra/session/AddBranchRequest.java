/*
 * Completes an add-branch call that TeamManager.addBranch sends to /api/Org/AddBranch. When the
 * server answers with a non-negative "ret", a new OrgGroup carrying the requested name and the
 * server-assigned "ID" is attached under the parent group of a freshly fetched copy of the team.
 * The outcome is then relayed to the caller's callback.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class AddBranchRequest implements ResultCallback {
    final Team team;
    final OrgGroup group;
    final String name;
    final ResultCallback callback;
    final TeamManager teamManager;
    public AddBranchRequest(TeamManager teamManager,Team team, OrgGroup group, String name, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team = team;
        this.group = group;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        // A positive answer needs transport success, a body and a "ret" of at least 0. The same
        // test is repeated for the caller, so a "ret" of -1 is reported as false even when success
        // is true.
        if (success && result != null && result.getIntValue("ret")>=0) {
            // The team is looked up again by id rather than edited through the captured instance,
            // and the parent is found by id in that copy. If the parent is gone, the new group is
            // built but attached nowhere.
            Team team2 = TeamManager.getTeam(team.getId(), true);
            OrgGroup group2 = team2.getGroup(group.getId());
            // While the lock is held, saveTeam returns without writing. The finally releases the
            // lock even when "data" or "ID" is missing and the lookup throws.
            team2.lockSaveDB();
            try {
                OrgGroup b = new OrgGroup();
                b.setName(name);
                JSONObject data = result.getJSONObject("data");
                long id = data.getLong("ID");
                b.setId(id);
                if (group2 != null)
                    group2.addGroup(b);
            } finally {
                team2.unLockSaveDB();
            }
        }
        if (callback != null)
            callback.onResult(success && (result!=null && result.getIntValue("ret")>=0), code, result);

        return true;
    }
}
