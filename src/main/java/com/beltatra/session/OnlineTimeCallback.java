/*
 * Stores a user's online duration on the card it was given, stamps the card's update time and
 * saves the whole card back to the cache. It then broadcasts that the online time for that user
 * has changed.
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

final class OnlineTimeCallback implements ApiHelper.ResultCallback
{
    OnlineTimeCallback(UserInfoCache cache_, ProfileCard card_, long userId_)
    {
        cache = cache_;
        card = card_;
        userId = userId_;
    }

    @Override
    public final boolean onResult(boolean success, int state, JSONObject data)
    {
        try
        {
            if (success && null != data)
            {
                data.toString();
                DebugLog.d();
                try
                {
                    // This mutates the shared card instance, so any other holder of the same
                    // object sees the new duration straight away.
                    card.duration = data.getIntValue("OnlineTime");
                    card.updateTime = new Date();
                    cache.saveCardInfo(userId, card);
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
            // Sent from finally on every path, even after a failed request or a parse error;
            // unlike the other callbacks, this intent carries no success flag.
            Intent intent = new Intent(BroadcastActions.userOnlineTime());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.userId(), userId);
            intent.putExtras(bundle);
            cache.context.sendBroadcast(intent);
        }
        return true;
    }

    final UserInfoCache cache;
    final ProfileCard card;
    final long userId;
}
