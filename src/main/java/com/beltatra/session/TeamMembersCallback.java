/*
 * Handles the /api/Team/GetTeamMembers answer for TeamManager.fetchMembers. A successful body goes
 * to parseMembers, while a failed or empty answer broadcasts teamMemberFail with the team id. The
 * caller then hears the outcome unchanged.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;
import com.beltatra.utils.DebugLog;

final class TeamMembersCallback implements ResultCallback {
    final Team team;
    final ResultCallback callback;
    final boolean forceRefresh;
    final TeamManager teamManager;
    TeamMembersCallback(TeamManager teamManager,Team team, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.forceRefresh = false;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        if(success && result!=null) {
            result.toString();
            DebugLog.d();
            boolean r = teamManager.parseMembers(result,team);
            // A parse error returns false at once, so the caller is not called on that path.
            if(r)
                return false;
        }
        else {
            Intent intent = new Intent(BroadcastActions.teamMemberFail());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.teamId(), team.getId());
            intent.putExtras(bundle);
            teamManager.context.sendBroadcast(intent);
        }
        if(callback!=null)
            callback.onResult(success,code,result);
        return true;
    }
}
