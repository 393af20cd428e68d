/*
 * Stores a user's bloc list from the server in the cache, then broadcasts that bloc info for that
 * user is ready. The broadcast sits in a finally block, so it is sent on every path, including the
 * early false return after a parse error, and listeners are told whether or not data arrived.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.utils.DebugLog;

public final class BlocsCallback implements ApiHelper.ResultCallback
{
    public BlocsCallback(UserInfoCache cache_, long userId_)
    {
        cache = cache_;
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
                    JSONArray array = data.getJSONArray("blocs");
                    // A reply without a blocs array leaves the list cached earlier untouched.
                    if (null != array)
                        cache.saveBlocs(userId, array.toString());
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
            Intent intent = new Intent(BroadcastActions.userBlocInfo());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.userId(), userId);
            // False only when the request failed or the reply was null.
            bundle.putBoolean(BroadcastActions.success(), result);
            intent.putExtras(bundle);
            cache.context.sendBroadcast(intent);
        }
        return true;
    }

    final UserInfoCache cache;
    final long userId;
}
