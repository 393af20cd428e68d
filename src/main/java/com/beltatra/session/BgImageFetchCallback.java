/*
 * Handles the reply to a background-image lookup for one contact. The returned path is written
 * onto the contact inside a begin/end batch, and the caller's callback is told only when that path
 * differs from the one already held.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;

public final class BgImageFetchCallback implements ApiHelper.ResultCallback
{
    public BgImageFetchCallback(UserInfoCache cache_, Contact contact_, ApiHelper.ResultCallback callback_)
    {
        cache = cache_;
        contact = contact_;
        callback = callback_;
    }

    @Override
    public final boolean onResult(boolean success, int state, JSONObject data)
    {
        if (success)
        {
            // A missing reply or a missing field counts as no background, so a contact that had
            // one gets cleared to the empty path.
            String nodePath = "";
            if (null != data && null != data.getString("BgImage"))
                nodePath = data.getString("BgImage");
            if (!nodePath.equals(contact.backgroundImage))
            {
                contact.beginBatch();
                contact.backgroundImage = nodePath;
                contact.endBatch();
                if (null != callback)
                    callback.onResult(success, state, data);
            }
        }
        return true;
    }

    final UserInfoCache cache;
    final Contact contact;
    final ApiHelper.ResultCallback callback;
}
