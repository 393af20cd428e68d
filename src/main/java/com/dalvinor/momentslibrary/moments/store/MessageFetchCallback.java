/*
 * Handles the server reply to a message fetch. On success it turns each entry of the "messages"
 * array into an AlertMessage and gathers the locally known moments those messages point to. It
 * passes those moments to MomentsManager.syncStatus, then stores the messages through
 * SaveMessagesTask with a MessageSyncCallback. A failed request or a reply without "messages" does
 * nothing.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.List;

public final class MessageFetchCallback implements ApiHelper.UploadCallback {
    final MomentMessageManager manager;

    public MessageFetchCallback(MomentMessageManager momentMessageManager) {
        this.manager = momentMessageManager;
    }

    @Override
    public final void onResult(JSONObject jSONObject, boolean z) {
        // z is the request's success flag; jSONObject is only read when it is true.
        if (z) {
            if (jSONObject.containsKey("messages")) {
                JSONArray jSONArray = jSONObject.getJSONArray("messages");
                List arrayList = new ArrayList();
                List<Moment> arrayList2 = new ArrayList<>();
                for (int i = 0; i < jSONArray.size(); i++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    AlertMessage message = new AlertMessage(jSONObject2);
                    arrayList.add(message);
                    // Messages whose moment is unknown are still queued for saving, and
                    // SaveMessagesTask skips them.
                    Moment momentById = MomentsManager.getInstance().getMomentById(message.momentId);
                    if (momentById != null) {
                        arrayList2.add(momentById);
                    }
                }
                // Runs even for an empty array, then with an empty moment list.
                MomentsManager.getInstance().syncStatus(null, arrayList2, null);
                if (arrayList.size() > 0) {
                    // The database is fetched through the manager, so the write goes to the
                    // current user's file.
                    new SaveMessagesTask(this.manager.getMessageDatabase(), arrayList, new MessageSyncCallback(this)).execute(new Object[0]);
                }
            }
        }
    }

    @Override
    public final void onFinish(boolean z) {
    }
}
