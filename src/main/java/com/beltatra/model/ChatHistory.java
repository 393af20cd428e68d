/*
 * Bundles chat messages into a history with a title and a plain-text summary, built either from
 * live messages or from JSON. The message constructor takes the title from the first message only,
 * copies the messages into a list sorted by ascending messageId, and writes one summary line per
 * message. toJson writes the title, the summary and, for each message, its type, sender id, sender
 * name, send time and payload. The string constructor reads those same keys back, so toJson output
 * can be parsed by it; fields such as messageId and kind are not stored.
 */
package com.beltatra.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.data.MessageStore;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ChatHistory {
    public List<Message2> messages;
    public String title;
    public String summary;

    private String getTitle() {
        return title;
    }

    private String getSummary() {
        return summary;
    }

    private Collection<Message2> getMessages() {
        return messages;
    }

    /**
     * An empty collection leaves title and summary as "" and the message list empty.
     */
    public ChatHistory(final Context context, final Collection<Message2> messages) {
        context.getApplicationContext();

        this.title = "";
        // Only the first element is inspected, because of the unconditional break. For a team
        // message the title is the team name; for a user message it is the current user's name,
        // the "with" string, then the peer's display name. Any other kind leaves the title as "".
        for (Message2 msg : messages) {
            if (msg.kind == Message2.ChatKind.TEAM_MESSAGE) {
                IMClientApplication.getTeamManager();
                this.title = TeamManager.getTeam(msg.receiverId, true).getName();
            } else if (msg.kind == Message2.ChatKind.USER_MESSAGE) {
                this.title = IMClientApplication.getLoginInformation().getCurrentUser().getName();
                IMClientApplication.getOnlineUserManager();
                this.title += context.getString(R.string.string_history_message_with) + OnlineUserManager.loadUser(msg.receiverId, true, true).getDisplayName();
            }

            break;
        }

        this.summary = "";
        this.messages = new ArrayList<Message2>(messages.size());
        this.messages.addAll(messages);
        // Orders by messageId ascending, with ties returning 0, e.g. ids 7, 3, 5 become 3, 5, 7.
        // Sorting the copy leaves the caller's collection unchanged.
        Collections.sort(this.messages, new Comparator<Message2>() {
            @Override
            public int compare(final Message2 a, final Message2 b) {
                return a.messageId > b.messageId ? 1 : (a.messageId == b.messageId ? 0 : -1);
            }
        });
        for (Message2 msg : this.messages) {
            IMClientApplication.getOnlineUserManager();
            // Each summary line is "name: text" followed by a newline, with the name taken from
            // senderUid.
            this.summary += OnlineUserManager.loadUser(msg.senderUid, true, true).getDisplayName();
            this.summary += ": " + msg.getDisplayText(context) + "\n";
        }
    }

    /**
     * Expects an object with "title", "summary" and a "messages" array. Each entry is rebuilt with
     * fixed flags (team kind, read, sent, canceled set, messageId 0) and handed to
     * MessageStore.processMessage before it is added, so the list keeps the JSON order and is not
     * re-sorted.
     */
    public ChatHistory(final String json) {
        JSONObject jo = JSON.parseObject(json);
        this.title = jo.getString("title");
        this.summary = jo.getString("summary");

        JSONArray ja = jo.getJSONArray("messages");
        this.messages = new ArrayList<Message2>(ja.size());
        for (int i = 0; i < ja.size(); ++i) {
            JSONObject msgObj = ja.getJSONObject(i);

            Message2 msg = new Message2();

            // "Type" holds the numeric value that toJson writes through contentType.value(), and
            // MessageType.valueOf turns it back into the enum.
            msg.contentType = Message2.MessageType.valueOf(msgObj.getInteger("Type"));

            msg.senderUid = msgObj.getLong("Sender");

            msg.name = msgObj.getString("SenderName");

            msg.date = DateUtil.parseDateTime(msgObj.getString("SendTime"));

            msg.setPayload(msgObj.getString("Content"));

            msg.kind = Message2.ChatKind.TEAM_MESSAGE;

            msg.read = true;
            msg.canceled = true;
            msg.sendSuccess = true;
            msg.messageId = 0;

            MessageStore.getInstance().processMessage(msg, false, null);

            this.messages.add(msg);
        }
    }

    /**
     * Dates go through DateUtil.formatDateTime here and DateUtil.parseDateTime when read back, so
     * both must agree on the format.
     */
    public final String toJson() {
        JSONObject jo = new JSONObject();
        jo.put("title", this.title);
        jo.put("summary", this.summary);

        JSONArray ja = new JSONArray();
        for (Message2 msg : this.messages) {
            JSONObject msgObj = new JSONObject();
            msgObj.put("Type", msg.contentType.value());
            msgObj.put("Sender", msg.senderUid);
            msgObj.put("SenderName", msg.name);
            msgObj.put("SendTime", DateUtil.formatDateTime(msg.date));
            msgObj.put("Content", msg.payload);
            ja.add(msgObj);
        }
        jo.put("messages", ja);

        return jo.toJSONString();
    }
}
