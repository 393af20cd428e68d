/*
 * Completes /api/Team/QuitTeam, sent by TeamManager.quitTeam. On transport success, the team is
 * removed locally through removeTeam, which clears the caches, the contact roots and its
 * conversation. Only then is the caller told; a failure leaves local state untouched.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;
import com.beltatra.utils.DebugLog;

public final class QuitTeamTask implements ApiHelper.ResultCallback {
    final Team team;
    final ApiHelper.ResultCallback callback;
    final TeamManager teamManager;
    public QuitTeamTask(TeamManager teamManager,Team team, ApiHelper.ResultCallback callback) {
        this.teamManager = teamManager;
        this.team = team;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        if(success) {
            result.toString();
            DebugLog.d();
            teamManager.removeTeam(this.team);
        }
        if(callback!=null)
            callback.onResult(success,code,result);
        return true;
    }
}
