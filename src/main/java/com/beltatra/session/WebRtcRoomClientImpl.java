/*
 * Implements a WebRTC room client whose room data comes from a backend request and whose
 * signalling channel is created on first request. createRoom stores the parsed room info, and
 * joinRoom hands it back only once getSignallingChannel has created a channel. leaveRoom hangs up
 * and clears both, so a later getSignallingChannel call builds a fresh channel.
 */
package com.beltatra.session;

import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import java.util.HashMap;

public final class WebRtcRoomClientImpl implements WebRTCOnSignallingChannelCheckEvents, WebRTCRoomClient {
    //房间参数
    private WebRTCRoomInformation roomInfo;
    //WebRTC的信令通道
    private WebRTCWebSocketClientSignallingChannel signallingChannel;

    private static final String TAG = "WebRTCRoomClient";

    /**
     * 创建房间
     */
    @Override
    public final void createRoom(final WebRTCCreateRoomResult result) {
        HashMap<String, Object> params = new HashMap<>();
        // Sends an empty parameter map to the create-room endpoint; the callback turns the
        // "RoomInfo" string field into roomInfo and reports it, or reports an error message with a
        // null room.
        ApiHelper.getInstance().addRequest("/api/webrtc/createroom", params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject data) {
                if (success && data != null) {
                    new StringBuilder(" createRoom:").append(data);
                    // Any exception while reading or parsing RoomInfo ends in the same error
                    // result as a failed request.
                    try {
                        String roomjson = data.getString("RoomInfo");
                        roomInfo = new WebRTCRoomInformation(roomjson);
                        result.onCreateRoom(roomInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.onCreateRoom(null, "create room error");
                    }
                } else {
                    result.onCreateRoom(null, "create room error");
                }
                return true;
            }
        });
    }

    @Override
    public final void joinRoom(String roomId, WebRTCJoinRoomResult result) {
        // Joining makes no request; it succeeds only if a signalling channel already exists, and
        // returns whatever roomInfo holds, which is null before a successful createRoom or after
        // leaveRoom.
        if (signallingChannel == null) {
            // 房间加入失败
            result.onJoinRoom(null, "join room error");
        } else {
            // 房间加入成功
            result.onJoinRoom(roomInfo, null);
        }
    }

    @Override
    public final void leaveRoom() {
        if (signallingChannel != null) {
            signallingChannel.hangup();
            // Clearing the field makes the next getSignallingChannel call create a new channel
            // instead of reusing the hung-up one.
            signallingChannel = null;
        }
        roomInfo = null;
    }

    @Override
    public final WebRTCSignallingChannel getSignallingChannel() {
        if (signallingChannel == null) {
            signallingChannel = new WebRTCWebSocketClientSignallingChannel();
        }
        return signallingChannel;
    }

    @Override
    public final void onCheck(Object sender, String messages) {
        new Message();
        messages.equals("false");
    }
}
