package com.beltatra.receiver;

import android.content.Context;

import com.beltatra.app.IMClientApplication;
import com.beltatra.session.LoginInformation;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Receives the MiPush registration result and stores the registration id as the Xiaomi
 * third-party push state.
 */
public class MiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        // Only a successful register command carries the id, as its first argument.
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand()) && message.getResultCode() == 0
                && arguments != null && arguments.size() > 0) {
            IMClientApplication.getLoginInformation().setThirdPushState(LoginInformation.ThirdPushType.XIAOMI, arguments.get(0));
        }
    }
}
