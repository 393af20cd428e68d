package com.beltatra.core;

import android.content.Context;

import com.beltatra.model.AppConfig;
import com.beltatra.session.LoginInformation;

/**
 * Per-account naming: state kept on disk for one user of one login server is named with this
 * prefix, so accounts and servers never share it.
 */
public final class UserConfig {
    private UserConfig() {
    }

    public static String getUserPrefix(Context context) {
        return AppConfig.getLoginServerUrl(context) + "_" + LoginInformation.getInstance().userId;
    }
}
