/*
 * Saves the org-type extra info for one user and broadcasts the outcome. The reply is keyed by the
 * user id as a string, matching the single id that UserInfoCache sends as uids. The array under
 * that key is cached as JSON text.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.utils.DebugLog;

public final class OtherInfoCallback implements ApiHelper.ResultCallback
{
    public OtherInfoCallback(UserInfoCache cache_, long userId_)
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
                    // For user 42, the array is read from the key "42".
                    JSONArray array = data.getJSONArray(String.valueOf(userId));
                    if (null == array)
                    {
                        // Returning here still runs the finally block, so the broadcast goes out
                        // even though nothing was saved.
                        return false;
                    }
                    cache.saveOtherInfo(userId, array.toString());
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
            Intent intent = new Intent(BroadcastActions.userOtherInfo());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.userId(), userId);
            bundle.putBoolean(BroadcastActions.success(), result);
            intent.putExtras(bundle);
            // Uses the context given to UserInfoCache.init, so init must have run before any reply
            // arrives.
            cache.context.sendBroadcast(intent);
        }
        return true;
    }

    final UserInfoCache cache;
    final long userId;
}
