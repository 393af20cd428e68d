package com.beltatra.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.data.MessageStore;
import com.beltatra.session.ContactManager;
import com.beltatra.session.OnlineUserManager;

import java.io.Serializable;
import java.util.Date;

public final class Conversation implements Serializable {
    private static final long serialVersionUID = 1L;
    private Message2.ChatKind category;
    private long categoryID;
    /**
     * -1 means not yet loaded: getUnreadCount queries MessageStore while the value is negative,
     * and setMessage puts it back to -1 so the next read fetches it again.
     */
    private int unreadCount = -1;
    private transient Object target;
    private boolean todo = false;
    private Date date = null;
    private transient Message2 message = null;

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isTodo() {
        return this.todo;
    }

    public void setTodo(boolean value) {
        this.todo = value;
    }

    /**
     * The last stored message is loaded only while none is cached, so a message given to
     * setMessage takes precedence. For one-to-one chats whose user is not found by
     * OnlineUserManager, ContactManager is asked to fetch the user info. Whenever a message is
     * cached, its date overwrites this entry's date on every call.
     */
    public Message2 getMessage(Context context) {
        if (this.message == null) {
            this.message = MessageStore.getInstance().getLastMessage(this.category, this.categoryID);
        }
        if (this.message != null && this.getCategory() == Message2.ChatKind.USER_MESSAGE) {
            if (OnlineUserManager.getInstance().loadUser(this.getCategoryID(), false, true) == null) {
                ContactManager.getInstance().fetchUserInfo(this.getCategoryID(), null);
            }
        }
        if (this.message != null) {
            this.date = this.message.date;
        }
        return message;
    }

    /**
     * category must be set, since its value() is written. The date goes in as a Date object and is
     * left out when null; a JSONException is printed and the empty string initialised above is
     * returned.
     */
    public String toJSONString() {
        String value = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("category", category.value());
            jsonObject.put("categoryID", categoryID);
            jsonObject.put("todo", todo);
            if (date != null) {
                jsonObject.put("date", date);
            }
            value = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;

    }

    public static Conversation fromJSONString(String value) {
        Conversation item = new Conversation();
        try {
            JSONObject resultJsonObject = JSON.parseObject(value);
            if (resultJsonObject != null) {

                item.setCategory(Message2.ChatKind.valueOf(resultJsonObject.containsKey("category") ? resultJsonObject.getIntValue("category") : 0));
                item.setCategoryID(resultJsonObject.containsKey("categoryID") ? resultJsonObject.getLong("categoryID") : -1);

                item.setTodo(resultJsonObject.containsKey("todo") ? resultJsonObject.getBoolean("todo") : false);
                if (resultJsonObject.containsKey("date")) {
                    item.setDate(resultJsonObject.getDate("date"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * A message whose contentType is CANCELING is ignored and leaves the cached message, date and
     * unread count unchanged. Otherwise the value replaces the cache (null clears it), its date is
     * copied when non-null, and the unread count is marked for reload.
     */
    public void setMessage(Message2 value) {
        if (value != null)
        {
            if (value.contentType == Message2.MessageType.CANCELING)
            {
                return;
            }
        }
        this.message = value;
        if (this.message != null) {
            this.date = this.message.date;
        }
        this.unreadCount = -1;
    }

    public int getUnreadCount(Context context) {
        if (this.unreadCount < 0) {
            unreadCount = MessageStore.getInstance().getUnreadCount(category, categoryID);
        }
        return this.unreadCount;
    }

    /**
     * Not cached: each call queries MessageStore again.
     */
    public int getHasAtMe(Context ctx) {
        return MessageStore.getInstance().getAtMeCount(category, categoryID);
    }

    public void setUnreadCount(int value) {
        this.unreadCount = value;
    }

    public long getCategoryID() {
        return this.categoryID;
    }

    public void setCategoryID(long value) {
        this.categoryID = value;
    }

    public Message2.ChatKind getCategory() {
        return this.category;
    }

    public void setCategory(Message2.ChatKind value) {
        this.category = value;
    }

    /**
     * Resolved once per instance: a user, team or app object looked up by the ID, depending on the
     * kind. Other kinds leave it null, and a null result is looked up again on the next call.
     */
    public Object getTarget(Context context) {
        if (target == null) {
            context.getApplicationContext();
            switch (getCategory()) {
                case USER_MESSAGE:
                    target = IMClientApplication.getOnlineUserManager().loadUser(this.getCategoryID(), false, true);
                    break;
                case TEAM_MESSAGE:
                    target = IMClientApplication.getTeamManager().getTeam(getCategoryID(), false);
                    break;
                case APP_MESSAGE:
                    target = IMClientApplication.getAppManager().getApp(getCategoryID());
                    break;
                default:
                    break;
            }

        }
        return target;
    }
}
