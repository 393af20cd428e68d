/*
 * Refreshes a user's cached profile card from the server. When the returned InfoVer differs from
 * the version already held, a new card is built from the reply, stamped with the current time and
 * saved, and an online-time request is chained for it. A broadcast carrying the user id, version
 * and success flag is sent from the finally block on every path.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.ProfileCard;
import com.beltatra.utils.DebugLog;

import java.util.Date;

final class CardInfoCallback implements ApiHelper.ResultCallback
{
    CardInfoCallback(UserInfoCache cache_, ProfileCard card_, long userId_)
    {
        cache = cache_;
        card = card_;
        userId = userId_;
    }

    @Override
    public final boolean onResult(boolean success, int state, JSONObject data)
    {
        boolean result = false;
        try
        {
            if (success && null != data)
            {
                // Once a response has arrived, the broadcast flag is set even if storing it fails
                result = true;
                data.toString();
                DebugLog.d();
                try
                {
                    long newVer = data.getLong("InfoVer");
                    // A matching version means the reply holds nothing newer, so the stored card
                    // and its online time are left as they are.
                    if (newVer != card.profileId)
                    {
                        ProfileCard card = new ProfileCard();
                        card.setProfileId(data.getLong("InfoVer"));
                        card.setData(data);
                        card.createTime = new Date();
                        cache.saveCardInfo(userId, card);
                        cache.requestOnlineTime(userId, card);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        finally
        {
            Intent intent = new Intent(BroadcastActions.userCardInfo());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.userId(), userId);
            // The version reported here is read from the card this callback was built with, not
            // from the one just saved.
            bundle.putLong(BroadcastActions.cardVer(), card.profileId);
            bundle.putBoolean(BroadcastActions.success(), result);
            intent.putExtras(bundle);
            cache.context.sendBroadcast(intent);
        }
        return true;
    }

    final UserInfoCache cache;
    final ProfileCard card;
    final long userId;
}
