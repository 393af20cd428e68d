/*
 * Finishes a background upload once the server has registered the file key: the global upload
 * state is reset, given that key and committed. The outer caller is then told the result whether
 * or not the registration succeeded.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;

final class BgImageUploadCallback implements ApiHelper.ResultCallback
{
    BgImageUploadCallback(FileUploadCallback callback_)
    {
        callback = callback_;
    }

    @Override
    public final boolean onResult(boolean success, int state, JSONObject data)
    {
        if (success)
        {
            LoginInformation.getInstance().getUploadState().reset();
            LoginInformation.getInstance().getUploadState().imageKey = callback.fileKey;
            LoginInformation.getInstance().getUploadState().commit();
        }
        if (null != callback.callback)
            callback.callback.onResult(success, state, data);
        return true;
    }

    final FileUploadCallback callback;
}
