/*
 * Completes an add-user call that TeamManager.addUser sends to /api/Org/AddUser. On a non-negative
 * "ret", the profile in "data" is turned into a Contact and added to the target group of a freshly
 * fetched team. The caller then hears the outcome.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class AddUserRequest implements ResultCallback {
    final Team team;
    final OrgGroup group;
    final ResultCallback callback;
    final TeamManager teamManager;
    public AddUserRequest(TeamManager teamManager,Team team, OrgGroup group, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team = team;
        this.group = group;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        if(success && result!=null && result.getIntValue("ret")>=0) {
            // OnlineUserManager builds the Contact from the returned profile, so the local entry
            // reflects the server's copy rather than the values that were sent.
            Contact contact = OnlineUserManager.getInstance().fromProfileJson(result.getJSONObject("data"));
            Team team2 = TeamManager.getTeam(team.getId(), true);
            OrgGroup group2 = team2.getGroup(group.getId());
            // If the group no longer exists in the refreshed team, nothing is added locally, yet
            // the caller is still told true.
            if(group2!=null) {
                // saveTeam skips writing between the lock and the unlock.
                team2.lockSaveDB();
                group2.addUser(contact);
                team2.unLockSaveDB();
            }
            if(callback!=null)
                callback.onResult(true, code, result);
        }
        else
        if(callback!=null)
            callback.onResult(success && (result!=null && result.getIntValue("ret")>=0), code, result);
        return true;
    }
}
