package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of /api/user/ChangePassword: a reply without Result 0 has changed the password, and the
 * login information's listener gets the new hashed password before the caller's callback.
 */
public final class PasswordChangeTask implements ApiHelper.ResultCallback {
    private final LoginInformation info;
    private final String newPassword;
    private final ApiHelper.ResultCallback callback;

    public PasswordChangeTask(LoginInformation info, String newPassword, ApiHelper.ResultCallback callback) {
        this.info = info;
        this.newPassword = newPassword;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject result) {
        boolean changed = success && result != null && !(result.containsKey("Result") && result.getIntValue("Result") == 0);
        if (changed && info.listener != null)
            info.listener.onPasswordChanged(newPassword);
        return callback == null || callback.onResult(changed, statusCode, result);
    }
}
