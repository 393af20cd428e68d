package com.beltatra.session;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Reply of /api/User/GetUserData for the key "Starlist": the JSON text array of starred user ids
 * replaces the starred group, and the contact listener hears of the change.
 */
public final class StarlistCallback implements ApiHelper.ResultCallback {
    private final ContactManager manager;

    public StarlistCallback(ContactManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject result) {
        if (success && result != null && result.containsKey("Value")) {
            try {
                JSONArray array = JSONArray.parseArray(result.getString("Value"));
                manager.starred.getUsers().clear();
                if (array != null) {
                    for (int i = 0; i < array.size(); i++)
                        manager.starred.getUsers().add(array.getLong(i));
                }
                if (manager.listener != null)
                    manager.listener.onChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
