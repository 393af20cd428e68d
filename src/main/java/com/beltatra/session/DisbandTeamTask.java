/*
 * Completes /api/Team/DisbandTeam, sent by TeamManager.disbandTeam. A successful answer whose
 * "Result" is 0 is reported to the caller as failure with code 407. Any other successful answer
 * removes the team locally through removeTeam before the caller is told, and a transport failure
 * is passed on as is.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;

public final class DisbandTeamTask implements ApiHelper.ResultCallback {
    final Team team;
    final ApiHelper.ResultCallback callback;
    final TeamManager teamManager;
    public DisbandTeamTask(TeamManager teamManager,ApiHelper.ResultCallback callback, Team team) {
        this.teamManager = teamManager;
        this.callback = callback;
        this.team = team;
    }

    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        if (success) {
            try {
                // A missing "Result" key counts as approval, so only an explicit 0 blocks the
                // removal.
                if (result.containsKey("Result") && result.getIntValue("Result") == 0) {
                    // the server refused to disband the team
                    if (callback != null)
                        callback.onResult(false, 407, result);
                }
                else
                {
                    teamManager.removeTeam(this.team);
                    if (callback != null)
                        callback.onResult(success, code, result);
                }
            }
            catch(JSONException ex) {
                // If reading the body throws a JSONException, the trace is printed and the caller
                // receives no call at all.
                ex.printStackTrace();
            }
        }
        else if(callback!=null)
            callback.onResult(success,code,result);
        return true;
    }
}
