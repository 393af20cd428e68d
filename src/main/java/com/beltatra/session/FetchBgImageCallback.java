/*
 * Applies the answer of /api/Team/GetBgImage, sent by TeamManager.fetchBgImage. The returned
 * "BgImage" is stored on the team under the save lock whenever it differs from the current value.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class FetchBgImageCallback implements ResultCallback {
    final Team team;
    final ResultCallback callback;
    final TeamManager teamManager;
    public FetchBgImageCallback(TeamManager teamManager,Team team, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team = team;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        if(success) {
            // A missing body or key becomes an empty string, which then replaces any stored image.
            String bgImage = (result!=null && result.getString("BgImage")!=null)?result.getString("BgImage"):"";
            if(!bgImage.equals(team.getBGImage())) {
                team.lockSaveDB();
                team.setBGImage(bgImage);
                team.unLockSaveDB();
                // The caller is called only when the value changed; an unchanged image or a failed
                // request leaves it without any call.
                if(callback!=null)
                    callback.onResult( success, code, result);
            }
        }
        return true;
    }
}
