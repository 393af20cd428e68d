/*
 * Handles the server reply to a call request. On success it stores the message IDs from the MIDS
 * object, replaces the call message payload with roomInfo and the media type, saves it, and
 * reports the started call once the save finishes. Any other outcome marks the message failed,
 * notifies, saves it and reports a failed start.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.data.MessageStore;
import com.beltatra.model.Message2;
import com.beltatra.utils.DebugLog;

public final class CallStartHandler implements ApiHelper.ResultCallback {
    final MessageManager outer;
    final Message2 message;
    final CallManager.CallCallback callback;
    final String roomInfo;
    final CallManager.MediaType mediaType;

    public CallStartHandler(MessageManager outer, Message2 message, CallManager.CallCallback callback, String roomInfo, CallManager.MediaType mediaType) {
        this.outer = outer;
        this.message = message;
        this.callback = callback;
        this.roomInfo = roomInfo;
        this.mediaType = mediaType;
    }

    @Override
    public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
        if (succeeded && response != null) {
            response.toString();
            DebugLog.d();
            try {
                // MyMID becomes this message's ID and ReceiverMID goes to the success callback; a
                // missing object or field throws into the catch, which saves the message as
                // failed.
                JSONObject response2 = response.getJSONObject("MIDS");
                this.message.messageId = response2.getLong("MyMID");
                JSONObject object = new JSONObject();
                object.put("roomInfo", this.roomInfo);
                object.put("type", this.mediaType.value());
                this.message.setPayload(object.toString());

                final long remoteId = response2.getLong("ReceiverMID");

                this.message.sendSuccess = true;
                MessageStore.getInstance().saveMessage(this.message, true, new CallStartSuccessCallback(this, remoteId));
            } catch (Exception ex) {
                ex.printStackTrace();
                ex.toString();
                DebugLog.d();
                this.message.failed = true;
                MessageStore.getInstance().saveMessage(this.message, true, new CallStartErrorCallback(this));
            }

            // The listener hears of the message in both the success and exception paths without
            // waiting for the save.
            outer.notifyMessageUpdated(this.message);
            return true;
        }

        DebugLog.d();
        this.message.failed = true;
        outer.notifyMessageUpdated(this.message);
        MessageStore.getInstance().saveMessage(this.message, true, new CallStartFailedCallback(this));
        return true;
    }
}
