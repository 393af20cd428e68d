/*
 * First step of a background change started by TeamManager.uploadTeamBgImage. Once the file upload
 * succeeds, /api/Team/UploadBgImage is sent with the MD5 and the team id.
 * UploadBgImageResultCallback, reading this object's fields, applies that answer, while an upload
 * failure goes straight to the caller.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

import java.util.HashMap;

public final class UploadBgImageCallback implements ResultCallback {
    final String bgImage;
    final Team team;
    final ResultCallback callback;
    final TeamManager teamManager;
    public UploadBgImageCallback(TeamManager teamManager,ResultCallback callback, String md5, Team team) {
        this.teamManager = teamManager;
        this.callback = callback;
        // The MD5 kept here is the value that becomes the team's background.
        this.bgImage = md5;
        this.team = team;
    }

    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        if (!success) {
            if (callback != null)
                callback.onResult(success, code, result);
        } else {
            HashMap data = new HashMap(2);
            data.put("BgImage", bgImage);
            data.put("TeamID", team.getId());
            ApiHelper.getInstance().addRequest("/api/Team/UploadBgImage", data, true, false, new UploadBgImageResultCallback(this));
        }
        return true;
    }
}
