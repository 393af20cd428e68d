/*
 * Receives push tokens from Huawei's HMS push service and stores each non-empty one in the login
 * information as the HUAWEI third-party push state.
 */
package com.beltatra.service;

import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.beltatra.app.IMClientApplication;
import com.beltatra.session.LoginInformation;

public class HuaWeiHmsMessageService extends HmsMessageService {

    private static final String TAG = "HuaWeiHmsMessageService";
    @Override
    public void onNewToken(String token) {
        if(!TextUtils.isEmpty(token)) {
            getApplicationContext();
            IMClientApplication.getLoginInformation().setThirdPushState(
                    LoginInformation.ThirdPushType.HUAWEI, token);
        }
    }
}
